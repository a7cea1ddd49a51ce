/*
 * Keeps the mailbox screen's state in Compose observable fields of one shared object. ensureOwner
 * wipes every field whenever the session user's id differs from the stored owner, while load
 * fetches the thread list for the current folder and search text alongside the mailbox, then
 * publishes both or an error.
 */
package si.brarovel.app.features.posta

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.ListSerializer
import java.util.concurrent.CancellationException
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.userMessage

// Stanje nabiralnika za prijavljenega uporabnika.
object MailState {
    var owner: String? = null

    var folder by mutableStateOf(Folder.PREJETO)
    var threads by mutableStateOf<List<MailThread>?>(null)
    var mailbox by mutableStateOf<MailBox?>(null)
    var search by mutableStateOf("")
    var error by mutableStateOf<String?>(null)

    fun ensureOwner() {
        val id = Session.user?.id
        if (owner != id) {
            owner = id
            folder = Folder.PREJETO
            threads = null
            mailbox = null
            search = ""
            error = null
        }
    }

    suspend fun load() {
        try {
            // A blank or whitespace-only search adds no parameter, while "  ana " is trimmed to
            // "ana" before being passed to Api.q.
            val q = search.trim().let { if (it.isEmpty()) "" else "&iskanje=${Api.q(it)}" }
            val path = "/mail/niti?${folder.query}$q"
            coroutineScope {
                val list = async {
                    val text = Api.request(path, "GET", null).decodeToString()
                    // Prazen odgovor se bere kot prazen seznam.
                    Api.json.decodeFromString(
                        ListSerializer(MailThread.serializer()),
                        if (text.isBlank()) "[]" else text
                    )
                }
                // Napaka predala ne sme skriti nabiralnika.
                val box = async {
                    // Failures here become null instead of cancelling the sibling list request.
                    runCatching {
                        val text = Api.request("/mail/predal", "GET", null).decodeToString()
                        Api.json.decodeFromString(MailBox.serializer(), if (text.isBlank()) "{}" else text)
                    }.getOrNull()
                }
                // If the list request throws, the scope cancels the mailbox request and mailbox
                // keeps its previous value.
                threads = list.await()
                mailbox = box.await()
            }
            error = null
        } catch (t: CancellationException) {
            // Cancellation is rethrown so that it is not reported to the user as an error.
            throw t
        } catch (t: Exception) {
            error = t.userMessage
            // An empty list, unlike the initial null, marks a load that ran but failed.
            threads = emptyList()
        }
    }
}
