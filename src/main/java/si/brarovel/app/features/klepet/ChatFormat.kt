package si.brarovel.app.features.klepet

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import si.brarovel.app.core.ui.SL

/**
 * Slovenski opis časa za seznam pogovorov.
 *  - **danes:**  10:11
 *  - **isto leto:**  10. 7.
 *  - **drugo leto:**  10. 7. 2024
 */
object ChatFormat {

    /**
     * Uses the device time zone, the same one LocalDate.now() uses below, so "today" and the
     * message day are compared in one zone.
     */
    fun localDay(date: Instant): LocalDate =
        date.atZone(ZoneId.systemDefault()).toLocalDate()

    fun time(date: Instant): String {
        val day = localDay(date)
        val today = LocalDate.now()
        return when {
            day == today -> clock(date)
            day.year == today.year -> "${day.dayOfMonth}. ${day.monthValue}."
            else -> "${day.dayOfMonth}. ${day.monthValue}. ${day.year}"
        }
    }

    /** Samo ura. */
    fun clock(date: Instant): String = SL.time(date)

    /** Slovenska oznaka dneva za ločnik:
     *  danes • včeraj • celoten datum. */
    fun dayLabel(date: Instant): String {
        val day = localDay(date)
        val today = LocalDate.now()
        return when {
            day == today -> "Danes"
            // minusDays(1) crosses month and year boundaries, so a message from 31. 12. still
            // reads "Včeraj" on 1. 1.
            day == today.minusDays(1) -> "Včeraj"
            else -> SL.longDate(day)
        }
    }

    /** Slovensko ime (skloni se glede na število članov). */
    fun members(count: Int): String = when (count % 100) {
        // Only the last two digits count: 101 gives "101 član", 102 gives "102 člana", and 111
        // gives "111 članov".
        1 -> "$count član"
        2 -> "$count člana"
        3, 4 -> "$count člani"
        else -> "$count članov"
    }

    /**
     * A leading space makes the first token empty, so the whole name is returned unchanged.
     */
    fun firstName(name: String): String =
        name.split(" ").firstOrNull()?.takeIf { it.isNotEmpty() } ?: name
}
