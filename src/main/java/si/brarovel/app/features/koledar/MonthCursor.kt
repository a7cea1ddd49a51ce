/*
 * Holds a year and month for a calendar view and derives its neighbours, a zero-padded key, a
 * display title and a Monday-first grid of day strings. The Saver lets Compose keep it across
 * state restoration as a two-number list.
 */
package si.brarovel.app.features.koledar

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import java.time.LocalDate
import java.time.ZoneOffset
import si.brarovel.app.core.ui.SL

data class MonthCursor(val year: Int, val month: Int) : Comparable<MonthCursor> {

    companion object {
        /**
         * Values are cast through Number, so any numeric type read back is accepted.
         */
        val Saver: Saver<MonthCursor, Any> = listSaver(
            save = { listOf(it.year, it.month) },
            restore = { MonthCursor((it[0] as Number).toInt(), (it[1] as Number).toInt()) },
        )

        /**
         * The month follows the UTC date, not the device zone.
         */
        fun now(): MonthCursor {
            val today = LocalDate.now(ZoneOffset.UTC)
            return MonthCursor(today.year, today.monthValue)
        }
    }

    /**
     * Year 5, month 3 gives "0005-03".
     */
    val key: String get() = "%04d-%02d".format(year, month)

    val title: String
        get() {
            // Month must be 1–12, or the index fails.
            val name = SL.months[month - 1]
            val capitalized = name.replaceFirstChar { it.uppercase(SL.locale) }
            return "$capitalized $year"
        }

    /**
     * Month 1 with delta -14 gives m=-13, then -1, then 11, two years earlier.
     */
    fun shifted(delta: Int): MonthCursor {
        var y = year
        var m = month + delta
        while (m < 1) {
            m += 12; y -= 1
        }
        while (m > 12) {
            m -= 12; y += 1
        }
        return MonthCursor(y, m)
    }

    val grid: List<String>
        get() {
            val first = LocalDate.of(year, month, 1)
            // The offset is 0–6, and 42 cells (six weeks) always cover the month.
            // LocalDate.toString yields yyyy-MM-dd.
            val offset = first.dayOfWeek.value - 1 // Mon=1 → 0
            val gridStart = first.minusDays(offset.toLong())
            return (0 until 42).map { gridStart.plusDays(it.toLong()).toString() }
        }

    override fun compareTo(other: MonthCursor): Int =
        compareValuesBy(this, other, MonthCursor::year, MonthCursor::month)
}
