package si.brarovel.app.features.marketing

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer
import si.brarovel.app.core.models.EventType

/** One event with media stats. */
@Serializable
data class MarketingEvent(
    val id: String,
    val eventType: EventType,
    @Serializable(with = ApiDateSerializer::class) val eventDate: Instant,
    val startTime: String? = null,
    val venue: String? = null,
    val guestCount: Int? = null,
    val clientName: String,
    val videoCount: Int = 0,
    val imageCount: Int = 0,
    val montazaCount: Int = 0,
    val montazaCakaCount: Int = 0,
    @Serializable(with = ApiDateSerializer::class) val lastUploadAt: Instant? = null,
)
