package si.brarovel.app.features.stranke

import androidx.compose.runtime.MutableState

internal suspend fun refreshJob(onRefresh: suspend () -> Unit, refreshing: MutableState<Boolean>) {
    refreshing.value = true
    try {
        onRefresh()
    } finally {
        // Cleared in finally so the indicator stops even when onRefresh throws or is cancelled.
        refreshing.value = false
    }
}
