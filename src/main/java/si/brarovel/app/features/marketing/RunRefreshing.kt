package si.brarovel.app.features.marketing

import androidx.compose.runtime.MutableState

/** Keeps [refreshing] set while [onRefresh] runs, and clears it afterwards even on failure. */
internal suspend fun runRefreshing(
    refreshing: MutableState<Boolean>,
    onRefresh: suspend () -> Unit,
) {
    refreshing.value = true
    try {
        onRefresh()
    } finally {
        // Clearing in finally also resets the indicator when the refresh is cancelled.
        refreshing.value = false
    }
}
