/*
 * Holds one booking cancellation decoded from the API, with both instants read through
 * ApiDateSerializer, and maps its reason and refund status codes to display labels and a badge
 * tone.
 */
package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer
import si.brarovel.app.core.ui.BadgeTone

@Serializable
data class BookingCancellation(
    val id: String,
    @Serializable(with = ApiDateSerializer::class) val createdAt: Instant,
    val reason: String,
    val note: String? = null,
    val refundCents: Int,
    val refundStatus: String? = null,
    val refundError: String? = null,
    @Serializable(with = ApiDateSerializer::class) val refundedAt: Instant? = null,
    val cancelledBy: NameRef? = null,
) {
    /**
     * Any reason code not matched here, including new ones, falls back to "Drugo".
     */
    val reasonLabel: String
        get() = when (reason) {
            "ZELJA_STRANKE" -> "Na željo stranke"
            "VISJA_SILA" -> "Višja sila"
            "BOLEZEN" -> "Bolezen"
            "ZASEDEN_TERMIN" -> "Termin je zaseden"
            else -> "Drugo"
        }

    /**
     * Null or unrecognised statuses give null, so there is no refund label text then.
     */
    val refundLabel: String?
        get() = when (refundStatus) {
            "V_TEKU" -> "Vračilo v teku"
            "ROCNO" -> "Vrni ročno z nakazilom"
            "NEUSPESNO" -> "Vračilo ni uspelo"
            "VRNJENO" -> "Vrnjeno"
            else -> null
        }

    /**
     * V_TEKU, null and unknown statuses all get Accent, even where refundLabel is null.
     */
    val refundTone: BadgeTone
        get() = when (refundStatus) {
            "VRNJENO" -> BadgeTone.Green
            "NEUSPESNO" -> BadgeTone.Red
            "ROCNO" -> BadgeTone.Gray
            else -> BadgeTone.Accent
        }
}
