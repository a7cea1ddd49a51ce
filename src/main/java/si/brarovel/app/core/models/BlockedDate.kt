package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/** A blocked date with an optional reason. */
@Serializable
data class BlockedDate(
    val id: String,
    @Serializable(with = ApiDateSerializer::class) val date: Instant,
    val reason: String? = null,
)
