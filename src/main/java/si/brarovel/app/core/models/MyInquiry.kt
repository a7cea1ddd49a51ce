/*
 * Holds a client inquiry as exchanged with the API, with timestamps converted through
 * ApiDateSerializer and an optional nested booking link. Only id, name, email, eventType, status
 * and createdAt are required; every other field falls back to null when absent.
 */
package si.brarovel.app.core.models

import java.time.Instant

/**
 * A client's inquiry.
 */
@kotlinx.serialization.Serializable
data class MyInquiry(
    val id: String,
    val name: String,
    val email: String,
    val eventType: EventType,
    @kotlinx.serialization.Serializable(with = si.brarovel.app.core.api.ApiDateSerializer::class)
    val eventDate: Instant? = null,
    val venue: String? = null,
    val services: List<String>? = null,
    val status: InquiryStatus,
    val reference: String? = null,
    val depositCents: Int? = null,
    @kotlinx.serialization.Serializable(with = si.brarovel.app.core.api.ApiDateSerializer::class)
    val depositPaidAt: Instant? = null,
    @kotlinx.serialization.Serializable(with = si.brarovel.app.core.api.ApiDateSerializer::class)
    val createdAt: Instant,
    val booking: BookingLink? = null,
) {
    /**
     * Paid status depends only on depositPaidAt being set; depositCents is never checked, so an
     * amount without a payment time still reads as unpaid.
     */
    val isPaid: Boolean get() = depositPaidAt != null

    /**
     * Links the inquiry to its booking; form responses reuse Inquiry.FormLink and may be null.
     */
    @kotlinx.serialization.Serializable
    data class BookingLink(
        val id: String,
        val status: BookingStatus,
        val formResponses: List<Inquiry.FormLink>? = null,
    )
}
