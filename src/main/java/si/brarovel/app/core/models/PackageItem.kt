package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/**
 * id, name and isActive have no defaults, so decoding fails when any is absent; the others may be
 * omitted.
 */
@Serializable
data class PackageItem(
    val id: String,
    val name: String,
    val eventType: EventType? = null,
    val includes: List<String> = emptyList(),
    val isActive: Boolean,
    // Optional; absent in the payload it decodes to null.
    val seasons: List<SeasonPrice>? = null,
    // Current package price in cents, if provided.
    val currentPriceCents: Int? = null,
    // Active season label and its date range.
    val currentSeason: CurrentSeason? = null
) {
    /**
     * Both fields are required when currentSeason is present; range stays an unparsed string.
     */
    @Serializable
    data class CurrentSeason(
        val name: String,
        val range: String
    )
}
