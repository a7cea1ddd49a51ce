/*
 * Packages rename as a () -> Unit object that hands over the title, busy and error MutableState
 * holders themselves rather than their values, together with the chat store, conversation id and
 * scope.
 */
package si.brarovel.app.features.klepet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.chat.ChatStore

class ConversationRenameAction(
    private val title: MutableState<String>,
    private val chat: ChatStore,
    private val conversationId: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = rename(title, chat, conversationId, scope, busy, error)
}
