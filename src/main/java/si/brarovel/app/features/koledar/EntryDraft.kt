package si.brarovel.app.features.koledar

import si.brarovel.app.core.models.CalendarEntry
import si.brarovel.app.core.ui.SL

/** Data for adding or editing a calendar entry - also works when adding from a selected range. */
data class EntryDraft(val entry: CalendarEntry?, val from: String, val to: String) {
    /**
     * A new draft has no entry id, so one is built from its range as "nov-<from>-<to>".
     */
    val id: String get() = entry?.id ?: "nov-$from-$to"

    companion object {
        fun of(entry: CalendarEntry) = EntryDraft(
            entry = entry,
            from = SL.isoDay(entry.date),
            to = SL.isoDay(entry.endDate ?: entry.date),
        )

        /**
         * Draft for a new entry over a selected range.
         */
        fun range(from: String, to: String) = EntryDraft(null, from, to)
    }
}
