package si.brarovel.app.core.models

import kotlinx.serialization.Serializable
import si.brarovel.app.core.ui.BadgeTone

@Serializable
enum class VendorStatus(val label: String, val tone: BadgeTone) {
    NOV("Nov", BadgeTone.Accent),
    POTRJEN("Potrjen", BadgeTone.Green),
    ZAVRNJEN("Zavrnjen", BadgeTone.Red),
}
