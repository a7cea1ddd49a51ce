/*
 * Indexes one month's entries, bookings and blocked dates once, at construction, so each cell
 * lookup is cheap afterwards. Each entry's day list from daysOf is cached in spans, and both
 * entriesByDay and lanes derive from it through span. A chip rendered in the same lane on every
 * day of its span lines up across cells. chips builds a cell's rows, and hiddenCount counts the
 * rows that chips cuts off.
 */
package si.brarovel.app.features.koledar

import si.brarovel.app.core.models.BlockedDate
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.CalendarEntry
import si.brarovel.app.core.ui.SL

/// Pure, precomputed per-render indexes — O(events*spanDays) once, O(1)
/// per cell after.
class MonthData(
    val entries: List<CalendarEntry>,
    val bookings: List<Booking>,
    val blocked: List<BlockedDate>,
) {
    /**
     * This must stay declared before entriesByDay and lanes, because their initializers call span,
     * which reads it. If two entries share an id, the last one wins.
     */
    private val spans: Map<String, List<String>> = entries.associate { it.id to daysOf(it) }

    val entriesByDay: Map<String, List<CalendarEntry>> = run {
        val map = mutableMapOf<String, MutableList<CalendarEntry>>()
        entries.forEach { e ->
            span(e).forEach { day -> map.getOrPut(day) { mutableListOf() }.add(e) }
        }
        map
    }

    val bookingsByDay: Map<String, List<Booking>> =
        bookings.groupBy { SL.isoDay(it.eventDate) }

    /**
     * Only the first blocked date per day is kept.
     */
    val blockedByDay: Map<String, BlockedDate> =
        blocked.groupBy { SL.isoDay(it.date) }.mapValues { it.value.first() }

    /// Lane per entry id. Longest/earliest claim the topmost free lane.
    val lanes: Map<String, Int> = run {
        val lanes = mutableMapOf<String, Int>()
        val used = mutableMapOf<String, MutableSet<Int>>()
        // Entries are ordered by start day, then longer spans first, then by id, so the lane
        // layout is deterministic.
        val ordered = entries.sortedWith(
            compareBy<CalendarEntry> { SL.isoDay(it.date) }
                .thenByDescending { span(it).size }
                .thenBy { it.id },
        )
        ordered.forEach { e ->
            val days = span(e)
            var lane = 0
            // The lowest lane is chosen that is free on every day of the span. If A covers days
            // 1–3 on lane 0, then B on day 2 gets lane 1, and C on day 4 gets lane 0.
            while (days.any { lane in (used[it] ?: emptySet()) }) lane++
            lanes[e.id] = lane
            days.forEach { day ->
                used.getOrPut(day) { mutableSetOf() }.add(lane)
            }
        }
        lanes
    }

    fun span(entry: CalendarEntry): List<String> = spans[entry.id] ?: daysOf(entry)

    fun chips(day: String, column: Int): List<DayChip> {
        val out = mutableListOf<DayChip>()
        blockedByDay[day]?.let { out.add(DayChip.Blocked(it.id)) }
        bookingsByDay[day].orEmpty().forEach { out.add(DayChip.Event(it)) }

        val dayEntries = entriesByDay[day].orEmpty()
        if (dayEntries.isNotEmpty()) {
            // At most one entry occupies a lane on a given day, so this map loses nothing.
            val byLane = dayEntries.associateBy { lanes[it.id] ?: 0 }
            val maxLane = byLane.keys.maxOrNull() ?: 0
            for (lane in 0..maxLane) {
                val entry = byLane[lane]
                if (entry != null) {
                    val days = span(entry)
                    // Lead and trail are also forced at week edges (columns 0 and 6), so a span
                    // that wraps into a new row is drawn as a new chip.
                    val lead = days.first() == day || column == 0
                    val trail = days.last() == day || column == 6
                    out.add(DayChip.Entry(entry, ChipShape(lead, lead, trail, !lead)))
                } else {
                    // Unused lanes become Empty placeholders, which keeps later lanes aligned with
                    // neighbouring days.
                    out.add(DayChip.Empty(lane))
                }
            }
        }
        // Blocked and booking rows come first, so they take rows before entries do.
        return out.take(ROW_LIMIT)
    }

    fun hiddenCount(day: String): Int {
        // This counts rows the same way as chips does. One booking plus entries reaching lane 2
        // gives 1+3=4 rows, so 2 are hidden.
        var total = (if (blockedByDay[day] != null) 1 else 0) + bookingsByDay[day].orEmpty().size
        val dayEntries = entriesByDay[day].orEmpty()
        if (dayEntries.isNotEmpty()) {
            val maxLane = dayEntries.mapNotNull { lanes[it.id] }.maxOrNull() ?: 0
            total += maxLane + 1
        }
        return maxOf(0, total - ROW_LIMIT)
    }

    companion object {
        const val ROW_LIMIT = 2
        val EMPTY = MonthData(emptyList(), emptyList(), emptyList())
    }
}
