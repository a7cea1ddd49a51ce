/*
 * Serializable record of one form response: its status, answers keyed by string, the form template
 * and an optional linked booking summary.
 */
package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/**
 * Fields with defaults may be missing from input; missing answers decode as an empty map, and each
 * answer value uses AnswerValueSerializer.
 */
@Serializable
data class FormResponse(
    val id: String,
    val accessToken: String? = null,
    val status: FormResponseStatus,
    @Serializable(with = ApiDateSerializer::class) val submittedAt: Instant? = null,
    val answers: Map<String, @Serializable(with = AnswerValueSerializer::class) AnswerValue> = emptyMap(),
    val form: FormTemplate,
    val booking: BookingRef? = null,
) {
    /**
     * eventDate and eventType are required here, while venue may be absent.
     */
    @Serializable
    data class BookingRef(
        val id: String,
        @Serializable(with = ApiDateSerializer::class) val eventDate: Instant,
        val eventType: EventType,
        val venue: String? = null,
    )
}
