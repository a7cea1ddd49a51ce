/*
 * Lists the states an inquiry can be in. Each state carries a display label and a raw code that
 * matches its serialized name. Every state also maps to a badge tone for display.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import si.brarovel.app.core.ui.BadgeTone

@Serializable
enum class InquiryStatus(val label: String, val raw: String) {
    @SerialName("NOVO") NOVO("Novo", "NOVO"),
    @SerialName("V_OBDELAVI") V_OBDELAVI("V obdelavi", "V_OBDELAVI"),
    @SerialName("PONUDBA_POSLANA") PONUDBA_POSLANA("Ponudba poslana", "PONUDBA_POSLANA"),
    @SerialName("POTRJENO") POTRJENO("Potrjeno", "POTRJENO"),
    @SerialName("ZAVRNJENO") ZAVRNJENO("Zavrnjeno", "ZAVRNJENO"),
    @SerialName("ARHIVIRANO") ARHIVIRANO("Arhivirano", "ARHIVIRANO"),
    ;

    /**
     * The when covers all six entries without an else branch, so adding a state will not compile
     * until it is given a tone.
     */
    val tone: BadgeTone
        get() = when (this) {
            POTRJENO -> BadgeTone.Green
            ZAVRNJENO -> BadgeTone.Red
            NOVO, PONUDBA_POSLANA -> BadgeTone.Accent
            V_OBDELAVI, ARHIVIRANO -> BadgeTone.Gray
        }
}
