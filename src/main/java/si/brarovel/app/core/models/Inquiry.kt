/*
 * Models one inquiry record that kotlinx.serialization reads or writes, with nested types for the
 * linked booking and its form responses.
 */
package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/**
 * Fields with defaults may be absent from the input and decode to null, while id, name, email,
 * phone, eventType, status and createdAt must be present or decoding fails.
 */
@Serializable
data class Inquiry(
    val id: String,
    val name: String,
    val contactName: String? = null,
    val email: String,
    val phone: String,
    val eventType: EventType,
    @Serializable(with = ApiDateSerializer::class) val eventDate: Instant? = null,
    val venue: String? = null,
    val guestCount: Int? = null,
    val services: List<String>? = null,
    val message: String? = null,
    val status: InquiryStatus,
    val internalNote: String? = null,
    val reference: String? = null,
    @Serializable(with = ApiDateSerializer::class) val depositPaidAt: Instant? = null,
    val booking: BookingLink? = null,
    @Serializable(with = ApiDateSerializer::class) val createdAt: Instant,
) {
    @Serializable
    data class BookingLink(val id: String, val formResponses: List<FormLink>? = null)

    @Serializable
    data class FormLink(val id: String, val status: FormResponseStatus, val form: FormTitle)

    @Serializable
    data class FormTitle(val title: String)
}
