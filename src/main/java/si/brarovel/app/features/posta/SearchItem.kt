package si.brarovel.app.features.posta

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Iskalna vrstica kot element seznama; iskanje in brisanje iskalnega niza znova naložita sporočila.
internal class SearchItem(
    private val state: MailState,
    private val scope: CoroutineScope,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(p1: LazyItemScope) {
        // Typing only changes the query; only submitting or clearing reloads.
        MailSearchField(state.search, { state.search = it }, { scope.launch { state.load() } }) {
            // The query is cleared before the reload is launched.
            state.search = ""
            scope.launch { state.load() }
        }
    }
}
