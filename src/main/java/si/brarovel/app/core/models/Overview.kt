/*
 * Carries yearly booking, inquiry and revenue figures, with amounts in cents, as one serializable
 * snapshot.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class Overview(
    val year: Int,
    val openInquiries: Int,
    val upcomingBookings: Int,
    val completedThisYear: Int,
    val bookingsThisYear: Int,
    val bookingsNextYear: Int,
    val earnedThisYearCents: Int,
    val yearRevenueCents: Int,
    // Optional; null when the payload leaves it out.
    val offerDownloads: Map<String, Int>? = null
) {
    /**
     * Adds all map values, so {a=2, b=3} gives 5; a null map gives 0.
     */
    val offerDownloadCount: Int get() = offerDownloads?.values?.sum() ?: 0
}
