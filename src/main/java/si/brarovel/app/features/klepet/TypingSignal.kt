package si.brarovel.app.features.klepet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import si.brarovel.app.core.chat.ChatStore

/** Sends `typing = true` once when the user starts typing, and `false`
 *  2.5 s after the last keystroke or when [stop] is called. */
internal class TypingSignal(
    val chat: ChatStore,
    val conversationId: String,
    val scope: CoroutineScope,
) {
    private var active = false
    private var job: Job? = null

    fun note() {
        if (!active) {
            active = true
            chat.sendTyping(conversationId, true)
        }
        // Each keystroke restarts the countdown, so false goes out 2.5 s after the last one.
        job?.cancel()
        job = scope.launch {
            delay(IDLE_MS)
            // Cleared first so the next note() sends true again.
            active = false
            chat.sendTyping(conversationId, false)
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Sends false only if true is still outstanding.
        if (active) {
            active = false
            chat.sendTyping(conversationId, false)
        }
    }

    private companion object {
        const val IDLE_MS = 2_500L
    }
}
