package si.brarovel.app.features.posta

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Iskalna vrstica kot element seznama; iskanje in brisanje iskalnega niza znova naložita sporočila.
@Composable
internal fun SearchItem(
    state: MailState,
    scope: CoroutineScope,
) {
        // Typing only changes the query; only submitting or clearing reloads.
        MailSearchField(state.search, { state.search = it }, { scope.launch { state.load() } }) {
            // The query is cleared before the reload is launched.
            state.search = ""
            scope.launch { state.load() }
        }
}
