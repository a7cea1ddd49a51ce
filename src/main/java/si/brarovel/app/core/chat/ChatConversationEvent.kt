package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable

/** Socket event `chat:conversation-updated`. */
@Serializable
data class ChatConversationEvent(val conversationId: String, val reason: String = "")
