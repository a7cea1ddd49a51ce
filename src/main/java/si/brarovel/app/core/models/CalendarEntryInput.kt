/*
 * Carries one calendar entry's entered values as a data class that kotlinx.serialization can
 * encode and decode.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/**
 * Dates and times stay plain strings, and the class itself neither parses nor checks them.
 */
@Serializable
data class CalendarEntryInput(
    val title: String,
    val date: String,
    val endDate: String,
    val allDay: Boolean,
    val startTime: String,
    val endTime: String,
    val location: String,
    val note: String,
    val color: CalendarColor,
)
