/*
 * Holds one uploaded marketing media item linked to a booking, as a serializable record whose
 * timestamps are read through ApiDateSerializer.
 */
package si.brarovel.app.features.marketing

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/**
 * Keys for fields with defaults may be missing from the JSON (null, or zero comments), but id,
 * url, createdAt and the other fields without defaults must be present to decode.
 */
@Serializable
data class MarketingFile(
    val id: String,
    val bookingId: String,
    val fileName: String,
    val note: String? = null,
    val mimeType: String,
    val isVideo: Boolean,
    val sizeBytes: Long,
    val width: Int? = null,
    val height: Int? = null,
    val url: String,
    val uploadedBy: String? = null,
    val uploadedById: String? = null,
    @Serializable(with = ApiDateSerializer::class) val createdAt: Instant,
    @Serializable(with = ApiDateSerializer::class) val capturedAt: Instant? = null,
    val thumbnailUrl: String? = null,
    val vrsta: String? = null,
    val reviewStatus: String? = null,
    val reviewedBy: String? = null,
    val commentCount: Int = 0,
)
