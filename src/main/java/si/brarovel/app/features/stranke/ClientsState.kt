package si.brarovel.app.features.stranke

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Client
import si.brarovel.app.core.models.ClientDetail
import si.brarovel.app.core.models.Page

/** Client list state, reset whenever the signed-in user changes. */
internal object ClientsState {
    var owner: String? = null
    var clients by mutableStateOf<List<Client>?>(null)
    var search by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    val details = mutableStateMapOf<String, ClientDetail>()

    fun ensureOwner() {
        val id = Session.user?.id
        // A different user, or a sign-out to null, drops the list, search, error and cached
        // details so no data from the previous user remains.
        if (owner != id) { owner = id; clients = null; search = ""; error = null; details.clear() }
    }

    suspend fun load() {
        val s = search.trim()
        // The search is trimmed, and a blank one leaves out the parameter, so "  ana " is sent as
        // "ana" through Api.q.
        val url = "/clients?sort=createdAt&dir=desc" + if (s.isEmpty()) "" else "&search=" + Api.q(s)
        try {
            val text = Api.request(url, "GET", null).decodeToString()
            // An empty body is decoded as an empty object. A response for a search that has changed
            // meanwhile is dropped; the load for the new search follows.
            if (search.trim() == s) clients = Api.json.decodeFromString(Page.serializer(Client.serializer()), text.ifBlank { "{}" }).items
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.userMessage
            // A failed reload keeps the loaded list; only a first failure sets an empty list.
            if (clients == null) clients = emptyList()
        }
    }
}
