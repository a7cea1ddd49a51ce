/*
 * Holds the marketing screen's state for the signed-in user as Compose snapshot state, so screens
 * that read it recompose when it changes. ensureOwner clears the list, error and filters when the
 * session user differs from the stored owner. load then fetches the events from the API,
 * optionally only those with media. filtered narrows a list client-side by the search term.
 * Calling ensureOwner before load keeps one user's events and filters from showing for the next
 * user.
 */
package si.brarovel.app.features.marketing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.ui.SL

/** Shared live state for marketing: the event list, search/filter, and loading state. */
object MarketingState {
    /**
     * Plain field, not snapshot state, so changing it never triggers recomposition; it is the user
     * id the state below belongs to, or null.
     */
    var owner: String? = null

    var events: List<MarketingEvent>? by mutableStateOf(null)
    var error: String? by mutableStateOf(null)
    var search by mutableStateOf("")
    var onlyWithMedia by mutableStateOf(false)

    fun ensureOwner() {
        val current = Session.user?.id
        // Both null means no reset; signing out turns a stored id into null and clears everything.
        if (owner != current) {
            owner = current
            events = null
            error = null
            search = ""
            onlyWithMedia = false
        }
    }

    /** Loads the marketing event list. */
    suspend fun load() {
        try {
            // The server filters by media only through this query flag; the search term is never
            // sent.
            val path = "/marketing/dogodki" + if (onlyWithMedia) "?gradivo=1" else ""
            val body = Api.request(path, "GET", null).decodeToString()
            // A blank response body counts as an empty list rather than a JSON error.
            events = Api.json.decodeFromString<List<MarketingEvent>>(body.ifBlank { "[]" })
            error = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled load stops instead of being shown as an
            // error.
            throw e
        } catch (e: Exception) {
            error = e.userMessage
            // A failed reload keeps the previous list; only a first failure sets an empty list, so
            // the screen can leave its loading state.
            if (events == null) events = emptyList()
        }
    }

    /**
     * Case-insensitive substring match on client name, venue and formatted date; a search of " Maj
     * " becomes "maj", and a blank search returns rows unchanged.
     */
    fun filtered(rows: List<MarketingEvent>): List<MarketingEvent> {
        val term = search.trim().lowercase()
        if (term.isEmpty()) return rows
        return rows.filter {
            listOf(it.clientName, it.venue ?: "", SL.date(it.eventDate)).any { field ->
                field.lowercase().contains(term)
            }
        }
    }
}
