/*
 * Formats instants and dates for Slovenian display: day-level helpers (date, longDate, dayMonth,
 * year, monthYear, isoDay) all read the calendar day through day() in UTC, while dateTime, time
 * and relative use the device time zone. So near midnight, date() and dateTime() for one instant
 * can show different days. today() also uses the device zone. Prices are built from integer cents
 * with a fresh sl-SI currency formatter on each call.
 */
package si.brarovel.app.core.ui

import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/**
 * Slovenian date/time + currency formatting: "12. 3. 2026" dates and "15 €"
 * whole-euro prices.
 */
object SL {
    val locale: Locale = Locale("sl", "SI")

    /**
     * Indexed by monthValue - 1, so month 1..12 maps to 0..11.
     */
    val months = listOf(
        "januar", "februar", "marec", "april", "maj", "junij",
        "julij", "avgust", "september", "oktober", "november", "december",
    )

    private val dateTimeFormat = DateTimeFormatter.ofPattern("d. M. yyyy, HH:mm", locale)
    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm", locale)

    /** Calendar day of the instant in UTC, independent of the device time zone. */
    fun day(date: Instant): LocalDate = date.atZone(ZoneOffset.UTC).toLocalDate()

    fun date(date: Instant): String = day(date).let { "${it.dayOfMonth}. ${it.monthValue}. ${it.year}" }

    fun date(day: LocalDate): String = "${day.dayOfMonth}. ${day.monthValue}. ${day.year}"

    fun longDate(date: Instant): String = day(date).let { "${it.dayOfMonth}. ${months[it.monthValue - 1]} ${it.year}" }

    fun longDate(day: LocalDate): String = "${day.dayOfMonth}. ${months[day.monthValue - 1]} ${day.year}"

    fun dayMonth(date: Instant): String {
        val d = day(date)
        // Shortens the month to three letters plus a dot, e.g. 5 March gives "5. mar.".
        return "${d.dayOfMonth}. ${months[d.monthValue - 1].take(3)}."
    }

    fun year(date: Instant): String = day(date).year.toString()

    fun monthYear(date: Instant): String = day(date).let { "${months[it.monthValue - 1]} ${it.year}" }

    /** Month and year of the day, capitalised as a heading, e.g. "Maj 2026". */
    fun shortDate(day: LocalDate): String = "${months[day.monthValue - 1].replaceFirstChar { it.uppercase(locale) }} ${day.year}"

    /** Whole-euro price. */
    fun eur(cents: Int): String {
        val formatter = NumberFormat.getCurrencyInstance(locale)
        formatter.currency = Currency.getInstance("EUR")
        // With no fraction digits the value is rounded half-even, so 1550 cents (15.5) shows 16 €
        // and 1450 cents (14.5) shows 14 €.
        formatter.maximumFractionDigits = 0
        formatter.minimumFractionDigits = 0
        return formatter.format(cents / 100.0)
    }

    fun eurCents(cents: Int): String {
        val formatter = NumberFormat.getCurrencyInstance(locale)
        formatter.currency = Currency.getInstance("EUR")
        // Keeps the currency's default two decimals, so 1550 cents prints 15,50 €.
        return formatter.format(cents / 100.0)
    }

    /** Exact date and time in the device's time zone — "7. 7. 2026, 10:15". */
    fun dateTime(date: Instant): String =
        dateTimeFormat.format(date.atZone(ZoneId.systemDefault()))

    fun time(date: Instant): String = timeFormat.format(date.atZone(ZoneId.systemDefault()))

    /** Relative recency, falling back to the full date and time after a day. */
    fun relative(date: Instant): String {
        // Rounds to the nearest minute, so 29 s gives 0 ("pravkar") and 89 s gives 1; a future
        // instant gives a negative value and also lands on "pravkar".
        val minutes = java.lang.Math.round(Duration.between(date, Instant.now()).toSeconds() / 60.0)
        return when {
            minutes < 1 -> "pravkar"
            minutes < 60 -> "pred $minutes min"
            // Hours are rounded half-up, so 90 minutes shows "pred 2 h" and 1439 minutes shows
            // "pred 24 h".
            minutes < 1440 -> "pred ${java.lang.Math.round(minutes / 60.0)} h"
            else -> dateTime(date)
        }
    }

    /** ISO YYYY-MM-DD. */
    fun isoDay(day: LocalDate): String = day.toString()

    fun isoDay(date: Instant): String = day(date).toString()

    /**
     * Picks the Slovenian plural from count % 100, so 101 gives "dogodek", 12 and 0 give
     * "dogodkov", and a negative count gives "dogodkov".
     */
    fun events(count: Int): String = when {
        count % 100 == 1 -> "$count dogodek"
        count % 100 == 2 -> "$count dogodka"
        count % 100 == 3 || count % 100 == 4 -> "$count dogodki"
        else -> "$count dogodkov"
    }

    fun today(): LocalDate = LocalDate.now()
}
