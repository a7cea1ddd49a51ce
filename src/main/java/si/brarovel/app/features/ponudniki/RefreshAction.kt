package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Med osveževanjem drži zastavico [refreshing] vklopljeno, tudi če [onRefresh] vrže izjemo. */
internal fun refreshAction(
    onRefresh: suspend () -> Unit,
    refreshing: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    refreshing.value = true
    try {
        onRefresh()
    } finally {
        // Runs in finally, so the flag returns to false whether onRefresh completes, throws or is
        // cancelled.
        refreshing.value = false
    }
}
