package si.brarovel.app.features.klepet

import si.brarovel.app.core.chat.ChatConversation
import si.brarovel.app.core.chat.ChatStore

/** Flip mute for the open conversation. */
suspend fun toggleMute(
    store: ChatStore,
    conversationId: String,
    conversation: ChatConversation,
) = store.mute(conversationId, !conversation.isMuted)
