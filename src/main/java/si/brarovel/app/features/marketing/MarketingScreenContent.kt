/*
 * Renders the marketing screen body from a MarketingState: the search field and two chips write
 * filter fields on the state, and rows come from state.filtered applied to state.events. A null
 * events list means nothing has loaded yet. Each row's callback launches state.load in the
 * caller's scope.
 */
package si.brarovel.app.features.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import si.brarovel.app.core.ui.Chip
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PageIntro

@Composable
internal fun ColumnScope.MarketingScreenContent(state: MarketingState, scope: CoroutineScope) {
    PageIntro("Dogodki, ki so že mimo. Tapni Naloži in dodaj videe s telefona.")

    BrarovelTextField(
        value = state.search,
        onValueChange = { state.search = it },
        placeholder = "Išči po paru, kraju ali datumu",
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both chips reflect one boolean, so exactly one is selected at a time.
        Chip("Vsi pretekli", selected = !state.onlyWithMedia, onClick = { state.onlyWithMedia = false })
        Chip("Z videi", selected = state.onlyWithMedia, onClick = { state.onlyWithMedia = true })
    }

    state.error?.let { ErrorNote(it) }

    val events = state.events
    if (events != null) {
        val shown = state.filtered(events)
        if (shown.isEmpty()) {
            EmptyState(
                when {
                    // Events exist but the filters hid all of them; the later branches mean the
                    // list itself is empty.
                    events.isNotEmpty() -> "Za to iskanje ni dogodka."
                    state.onlyWithMedia -> "Videov še ni. Izberi »Vsi pretekli« in naloži prvega."
                    else -> "Preteklih dogodkov še ni."
                },
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                shown.forEach { event ->
                    key(event.id) {
                        MarketingEventRow(event) { scope.launch { state.load() } }
                    }
                }
            }
        }
    } else if (state.error == null) {
        // With events null and an error set, only the error note shows.
        LoadingRow()
    }
}
