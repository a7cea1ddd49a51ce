/*
 * Holds one booking as an immutable record that kotlinx.serialization can encode and decode, with
 * both timestamps handled by ApiDateSerializer.
 */
package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/**
 * Only the first four fields lack defaults, so input missing any of them fails to decode; the rest
 * become null when absent. Backticks let the keyword package serve as a property name.
 */
@Serializable
data class Booking(
    val id: String,
    val eventDate: @Serializable(with = ApiDateSerializer::class) Instant,
    val eventType: EventType,
    val status: BookingStatus,
    val venue: String? = null,
    val venueAddress: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val guestCount: Int? = null,
    val note: String? = null,
    val archivedAt: @Serializable(with = ApiDateSerializer::class) Instant? = null,
    val client: ClientRef? = null,
    val `package`: PackageRef? = null,
    val priceCents: Int? = null,
    val depositCents: Int? = null,
    val paymentStatus: PaymentStatus? = null,
    val timeline: List<TimelineItem>? = null,
    val inquiryId: String? = null,
    val payouts: List<BookingPayout>? = null,
    val cancellation: BookingCancellation? = null,
)
