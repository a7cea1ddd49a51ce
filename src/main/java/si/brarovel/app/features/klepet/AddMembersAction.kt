/*
 * Wraps a call to addMembers in an object of type () -> Unit. This lets the picked people, chat
 * store, conversation id, scope, and the adding, busy and error states travel together as one
 * click callback.
 */
package si.brarovel.app.features.klepet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.chat.ChatPerson
import si.brarovel.app.core.chat.ChatStore

class AddMembersAction(
    private val picked: SnapshotStateList<ChatPerson>,
    private val chat: ChatStore,
    private val conversationId: String,
    private val adding: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = addMembers(picked, chat, conversationId, adding, scope, busy, error)
}
