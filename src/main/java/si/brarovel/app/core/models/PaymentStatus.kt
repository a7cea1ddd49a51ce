/*
 * Lists the serializable payment states, each pairing a display label with a raw code and mapping
 * to a badge tone.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable
import si.brarovel.app.core.ui.BadgeTone

/** Payment status with Slovenian labels. */
@Serializable
enum class PaymentStatus(val label: String, val raw: String) {
    NEPLACANO("Neplačano", "NEPLACANO"),
    ARA_PLACANA("Ara plačana", "ARA_PLACANA"),
    PLACANO("Plačano", "PLACANO"),
    STORNIRANO("Stornirano", "STORNIRANO");

    /**
     * Computed on each read; the when must cover every constant, so a new state needs a tone here.
     */
    val tone: BadgeTone
        get() = when (this) {
            NEPLACANO -> BadgeTone.Gray
            ARA_PLACANA -> BadgeTone.Accent
            PLACANO -> BadgeTone.Green
            STORNIRANO -> BadgeTone.Red
        }
}
