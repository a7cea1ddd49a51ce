package si.brarovel.app.features.klepet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import si.brarovel.app.core.chat.ChatMessage

/** Starts editing the message: loads its body into the draft and focuses the input. */
internal class EditMessageAction(
    private val message: ChatMessage,
    private val focusRequester: FocusRequester,
    private val replyTo: MutableState<ChatMessage?>,
    private val editing: MutableState<ChatMessage?>,
    private val draft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Drop any pending reply so edit and reply are not both set.
        replyTo.value = null
        editing.value = message
        // Replaces any unsent draft text with the message's body.
        draft.value = message.body
        focusRequester.requestFocus()
    }
}
