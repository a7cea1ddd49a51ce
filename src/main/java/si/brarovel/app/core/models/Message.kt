/*
 * Serializable message with a body, an author and a creation time that ApiDateSerializer converts
 * to and from an Instant.
 */
package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

@Serializable
data class Message(
    val id: String,
    val body: String,
    @Serializable(with = ApiDateSerializer::class) val createdAt: Instant,
    val author: MessageAuthor,
)
