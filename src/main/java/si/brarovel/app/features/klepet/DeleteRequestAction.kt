package si.brarovel.app.features.klepet

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.chat.ChatMessage

/** Marks the message as the one pending deletion. */
internal class DeleteRequestAction(
    private val message: ChatMessage,
    private val toDelete: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Only records the target; nothing is removed from the store here.
        toDelete.value = message
    }
}
