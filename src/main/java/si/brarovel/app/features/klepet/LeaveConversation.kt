package si.brarovel.app.features.klepet

import si.brarovel.app.core.chat.ChatStore

/** Leave this conversation through [ChatStore.leave], then report back via [onLeft]. */
suspend fun leaveConversation(chat: ChatStore, conversationId: String, onLeft: () -> Unit) {
    // Runs only after leave returns; if it throws, onLeft is skipped.
    chat.leave(conversationId)
    onLeft()
}
