/*
 * Payload of the chat:read socket event, giving the instant up to which a user has read a
 * conversation.
 */
package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer
import java.time.Instant

@Serializable
data class ChatReadEvent(
    val conversationId: String,
    val userId: String,
    @Serializable(with = ApiDateSerializer::class) val lastReadAt: Instant,
)
