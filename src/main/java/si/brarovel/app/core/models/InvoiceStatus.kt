/*
 * Serializable invoice statuses, each carrying a display label and a badge tone for the UI.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

import si.brarovel.app.core.ui.BadgeTone

@Serializable
enum class InvoiceStatus(val label: String) {
    IZDAN("Izdan"), PLACAN("Plačan"), STORNIRAN("Storniran");

    /**
     * The when expression is exhaustive, so adding a status constant requires adding a matching
     * tone branch here.
     */
    val tone: BadgeTone get() = when (this) {
        IZDAN -> BadgeTone.Accent
        PLACAN -> BadgeTone.Green
        STORNIRAN -> BadgeTone.Red
    }
}
