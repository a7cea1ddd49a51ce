package si.brarovel.app.core.chat

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable
import si.brarovel.app.core.models.EventType

/** Mala oznaka rezervacije pri pogovoru. */
@Serializable
data class ChatConversationBooking(
    val id: String,
    val eventDate: String,
    val eventType: String,
) {
    /** Datum iz prvih 10 znakov eventDate ali null, če ga ni mogoče prebrati. */
    private fun day(): LocalDate? = runCatching { LocalDate.parse(eventDate.take(10)) }.getOrNull()

    /** Oznaka vrste dogodka; privzeto "Dogodek". */
    val typeLabel: String
        get() = EventType.fromRaw(eventType)?.label ?: "Dogodek"

    /** Leto datuma. */
    val year: String get() = eventDate.take(4)

    /** Kratek datum "17. 5.". */
    val shortDate: String
        get() = day()?.let { "${it.dayOfMonth}. ${it.monthValue}." } ?: eventDate

    /** Poln datum "17. 5. 2026". */
    val fullDate: String
        get() = day()?.let { "${it.dayOfMonth}. ${it.monthValue}. ${it.year}" } ?: eventDate

    /** Naravno „koliko še": "danes" / "jutri" / "čez 3 dni" / "pred 2 dnevoma". */
    val countdown: String
        get() {
            // An unparseable date yields an empty string rather than the raw text.
            val d = day() ?: return ""
            // Counts whole days from today's date in the system default zone, so a past date is
            // negative: two days ago gives -2.
            val days = ChronoUnit.DAYS.between(LocalDate.now(), d).toInt()
            return when {
                days == 0 -> "danes"
                days == 1 -> "jutri"
                days == -1 -> "včeraj"
                days > 1 -> "čez ${days.pluralDni()}"
                else -> "pred ${(-days).pluralDnevi()}"
            }
        }

    private fun Int.pluralDni(): String {
        val n = this
        // Only the last two digits pick the form, so 102 gives "102 dneva" and 21 gives "21 dni".
        val mod100 = n % 100
        return "$n " + when (mod100) {
            1 -> "dan"; 2 -> "dneva"; else -> "dni"
        }
    }

    /** Orodnik za pretekle dni: "pred 1 dnevom", "pred 2 dnevoma", "pred 5 dnevi". */
    private fun Int.pluralDnevi(): String {
        val n = this
        // n is at least 2 here, because -1 is already handled as "včeraj".
        val mod100 = n % 100
        return "$n " + when (mod100) {
            1 -> "dnevom"; 2 -> "dnevoma"; else -> "dnevi"
        }
    }
}
