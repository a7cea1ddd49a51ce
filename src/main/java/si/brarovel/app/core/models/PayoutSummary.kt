/*
 * Serializable payout data holding each member's amounts in integer cents, plus the totals.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class PayoutSummary(
    val members: List<Member>,
    val totals: Totals,
) {
    @Serializable
    data class Member(
        val userId: String,
        val name: String,
        val isActive: Boolean,
        val entryCount: Int,
        val earnedCents: Int,
        val paidCents: Int,
        val dueCents: Int,
    ) {
        /**
         * A getter with no backing field, so kotlinx.serialization leaves it out and it always
         * returns userId.
         */
        val id: String get() = userId
    }

    @Serializable
    data class Totals(
        val earnedCents: Int,
        val paidCents: Int,
        val dueCents: Int,
    )
}
