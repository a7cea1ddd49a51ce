/*
 * Serializable payout record: a user's amount and paid amount in cents, with a name reference.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class BookingPayout(
    val id: String,
    val userId: String,
    val amountCents: Int,
    val paidCents: Int,
    val user: NameRef,
)
