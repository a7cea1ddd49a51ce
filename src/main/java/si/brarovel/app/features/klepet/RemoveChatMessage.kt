package si.brarovel.app.features.klepet

import si.brarovel.app.core.chat.ChatMessage
import si.brarovel.app.core.chat.ChatStore

/**
 * Removes a message from the chat store.
 */
internal suspend fun removeChatMessage(
    store: ChatStore,
    message: ChatMessage,
) {
    // Declared suspend, so callers need a coroutine to run it.
    store.remove(message)
}
