package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/**
 * Member payout ledger row: the amount owed, the amount paid so far and the
 * related booking, if any.
 */
@Serializable
data class Payout(
    val id: String,
    val date: @Serializable(with = ApiDateSerializer::class) Instant,
    val amountCents: Int,
    val paidCents: Int,
    val note: String? = null,
    val user: Member,
    val booking: BookingRef? = null,
) {
    /**
     * Overpayment reports zero rather than a negative balance: 5000 owed with 6000 paid gives 0;
     * with 2000 paid it gives 3000.
     */
    val dueCents: Int get() = maxOf(0, amountCents - paidCents)

    /**
     * Booking summary embedded in the payout; eventDate is parsed with the same API date
     * serializer as date.
     */
    @Serializable
    data class BookingRef(
        val id: String,
        val eventDate: @Serializable(with = ApiDateSerializer::class) Instant,
        val eventType: EventType,
        val venue: String? = null,
        val client: NameRef,
    )

    @Serializable
    data class Member(
        val id: String,
        val name: String,
    )
}
