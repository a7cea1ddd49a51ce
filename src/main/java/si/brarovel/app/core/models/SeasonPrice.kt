package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/**
 * Price for a named season, running from a start day/month to an
 * end day/month.
 */
@Serializable
data class SeasonPrice(
    val name: String,
    val startMonth: Int,
    val startDay: Int,
    val endMonth: Int,
    val endDay: Int,
    val priceCents: Int,
) {
    /** ID built from the name and the start date. */
    val id: String get() = "$name-$startMonth-$startDay"

    /** Short range label: e.g. "16. 6.–12. 9." */
    val range: String get() = "$startDay. $startMonth.–$endDay. $endMonth."
}
