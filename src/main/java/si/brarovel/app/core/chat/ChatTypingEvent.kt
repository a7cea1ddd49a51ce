/*
 * Serializable payload saying whether a given user is typing in a conversation.
 */
package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatTypingEvent(
    val conversationId: String,
    val userId: String,
    val name: String,
    val typing: Boolean,
)
