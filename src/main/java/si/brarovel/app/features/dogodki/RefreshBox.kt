package si.brarovel.app.features.dogodki

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** Pull-to-refresh okvir: poteg navzdol ponovno naloži vsebino z [onRefresh]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshBox(onRefresh: suspend () -> Unit, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            scope.launch {
                refreshing.value = true
                try { onRefresh() } finally { refreshing.value = false }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) { content() }
}
