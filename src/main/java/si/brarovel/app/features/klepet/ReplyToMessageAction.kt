/*
 * Click handler that leaves edit mode and puts the composer into reply mode for one message.
 */
package si.brarovel.app.features.klepet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import si.brarovel.app.core.chat.ChatMessage

/** Starts a reply to the message and focuses the input. */
internal class ReplyToMessageAction(
    private val message: ChatMessage,
    private val focusRequester: FocusRequester,
    private val editing: MutableState<ChatMessage?>,
    private val replyTo: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing editing keeps reply and edit modes exclusive, just as EditMessageAction clears
        // replyTo.
        editing.value = null
        replyTo.value = message
        focusRequester.requestFocus()
    }
}
