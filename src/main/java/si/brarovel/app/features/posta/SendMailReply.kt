/*
 * Posts the draft as a thread reply, clears it, then reloads the thread via the passed loader; a
 * sending flag brackets the exchange and failures go to the error state.
 */
package si.brarovel.app.features.posta

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage

internal suspend fun sendMailReply(
    threadId: String,
    reply: MutableState<String>,
    sending: MutableState<Boolean>,
    onChange: suspend () -> Unit,
    thread: MutableState<MailThreadDetail?>,
    error: MutableState<String?>,
    loadThread: suspend (String, suspend () -> Unit, MutableState<MailThreadDetail?>, MutableState<String?>) -> Unit,
) {
    sending.value = true
    try {
        val payload = body("besedilo" to reply.value)
        Api.send("/mail/niti/$threadId/odgovor", "POST", payload)
        // Cleared only after the send returns without throwing, so a failed send keeps the draft.
        reply.value = ""
        // Reload the thread so the new reply shows up
        loadThread(threadId, onChange, thread, error)
    } catch (ce: CancellationException) {
        // Rethrown so coroutine cancellation isn't shown to the user as an error.
        throw ce
    } catch (e: Exception) {
        error.value = e.userMessage
    } finally {
        // Runs on every exit path, including cancellation.
        sending.value = false
    }
}
