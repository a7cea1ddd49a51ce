package si.brarovel.app.features.klepet

import androidx.compose.runtime.DisposableEffectResult
import si.brarovel.app.core.chat.ChatStore

/**
 * DisposableEffect dispose body: clears the open-conversation marker and
 * stops the typing signal when the chat screen leaves composition.
 *
 * Only clears the open-conversation marker if it still points at THIS
 * conversation.
 */
internal class ConversationDisposer(
    private val chat: ChatStore,
    private val conversationId: String,
    private val typing: TypingSignal,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaves the marker alone if another conversation set it before this dispose ran.
        if (chat.openConversationId == conversationId) chat.openConversationId = null
        // Runs whether or not the marker was cleared.
        typing.stop()
    }
}
