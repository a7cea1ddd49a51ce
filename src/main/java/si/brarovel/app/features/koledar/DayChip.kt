package si.brarovel.app.features.koledar

import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.CalendarEntry

/**
 * An item in a day's stack of chips.
 */
sealed class DayChip(val id: String) {
    /** Placeholder for an empty lane. */
    class Empty(lane: Int) : DayChip("p-$lane")
    /**
     * Each kind has its own id prefix, so a booking and an entry with the same id stay distinct in
     * one stack.
     */
    class Event(val booking: Booking) : DayChip("d-${booking.id}")
    class Entry(val entry: CalendarEntry, val shape: ChipShape) : DayChip("v-${entry.id}")
    class Blocked(blockedId: String) : DayChip("z-$blockedId")
}
