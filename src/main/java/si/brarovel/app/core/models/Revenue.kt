package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/**
 * Money roll-ups for the year: what was earned this year, what is
 * expected this year, what is expected in total, and the deposits paid.
 */
@Serializable
data class Revenue(
    val year: Int,
    val earnedThisYearCents: Int,
    val earnedThisYearCount: Int,
    val expectedThisYearCents: Int,
    val expectedThisYearCount: Int,
    val expectedTotalCents: Int,
    val expectedTotalCount: Int,
    val depositsPaidCents: Int,
)
