package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable

/** Socket events `chat:message-created` and `chat:message-updated`. */
@Serializable
data class ChatMessageEvent(val conversationId: String, val message: ChatMessage)
