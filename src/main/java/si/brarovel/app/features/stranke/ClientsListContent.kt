/*
 * Fills a column with the clients screen body: a search field bound to the state, then any error
 * note, and then the list, an empty message or a loading row.
 */
package si.brarovel.app.features.stranke

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.Navigator

@Composable
internal fun ColumnScope.ClientsListContent(
    state: ClientsState,
    navigator: Navigator,
) {
    // Each edit writes straight back into state.search, which also picks the empty-list message
    // below.
    SearchField(state.search, { state.search = it })

    state.error?.let { ErrorNote(it) }
    // The list is read once into a local so that the null check below holds for the whole branch.
    val clients = state.clients
    when {
        clients != null -> {
            if (clients.isEmpty()) {
                // An empty search means there are no clients at all, and a non-empty one means the
                // filter matched nothing.
                EmptyState(
                    if (state.search.isEmpty()) {
                        "Seznam strank je prazen."
                    } else {
                        "Ni zadetkov."
                    },
                )
            } else {
                DividedList(clients) { client ->
                    ClientItemContent(client, navigator)
                }
            }
        }

        // With no list and no error, the screen shows loading. With no list and an error, only the
        // error note shows.
        state.error == null -> LoadingRow()
    }
}
