/*
 * Booking states serialized under their upper-case names, each carrying a user-facing label and
 * the raw string, and mapping to a badge tone for the UI.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import si.brarovel.app.core.ui.BadgeTone

@Serializable
enum class BookingStatus(
    val label: String,
    val raw: String,
) {
    @SerialName("OPCIJA") OPCIJA("Opcija", "OPCIJA"),
    @SerialName("POTRJENO") POTRJENO("Potrjeno", "POTRJENO"),
    @SerialName("IZVEDENO") IZVEDENO("Izvedeno", "IZVEDENO"),
    @SerialName("ODPOVEDANO") ODPOVEDANO("Odpovedano", "ODPOVEDANO"),
    ;

    /** "Opcija" se ne prikaže. */
    val displayLabel: String? get() = if (this == OPCIJA) null else label

    /**
     * This when covers all four states without an else branch, so a new constant will not compile
     * until it gets a tone here.
     */
    val tone: BadgeTone get() = when (this) {
        OPCIJA -> BadgeTone.Accent
        POTRJENO -> BadgeTone.Green
        IZVEDENO -> BadgeTone.Gray
        ODPOVEDANO -> BadgeTone.Red
    }
}
