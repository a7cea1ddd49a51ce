/*
 * Serializable record of one comment.
 */
package si.brarovel.app.features.marketing

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/**
 * Author fields default to null when missing; createdAt is converted by ApiDateSerializer.
 */
@Serializable
data class MarketingComment(
    val id: String,
    val body: String,
    val authorId: String? = null,
    val authorName: String? = null,
    @Serializable(ApiDateSerializer::class) val createdAt: Instant,
)
