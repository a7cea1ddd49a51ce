package si.brarovel.app.features.klepet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.chat.ChatStore

/** Launches [ChatStore.loadOlder] for the conversation in the given scope. */
internal class LoadOlderAction(
    private val scope: CoroutineScope,
    private val chat: ChatStore,
    private val conversationId: String,
) : () -> Unit {
    override fun invoke() {
        // Returns without waiting; the load is cancelled if the scope is cancelled.
        scope.launch { chat.loadOlder(conversationId) }
    }
}
