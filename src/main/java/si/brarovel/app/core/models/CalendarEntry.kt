/*
 * Holds a serializable calendar entry whose start and optional end dates go through
 * ApiDateSerializer, plus a nested author record.
 */
package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/**
 * Decoded input may omit any property with a default, such as color falling back to ACCENT, but
 * allDay has none and must be present.
 */
@Serializable
data class CalendarEntry(
    val id: String,
    val title: String,
    @Serializable(with = ApiDateSerializer::class)
    val date: Instant,
    @Serializable(with = ApiDateSerializer::class)
    val endDate: Instant? = null,
    val allDay: Boolean,
    val startTime: String? = null,
    val endTime: String? = null,
    val location: String? = null,
    val note: String? = null,
    val color: CalendarColor = CalendarColor.ACCENT,
    val author: Author? = null,
) {
    @Serializable
    data class Author(
        val id: String,
        val name: String,
    )
}
