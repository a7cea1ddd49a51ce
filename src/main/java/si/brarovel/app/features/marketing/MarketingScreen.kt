package si.brarovel.app.features.marketing

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.PageScroll

/** Marketing: pretekli dogodki z gradivom; dogodek odpre njegove datoteke. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketingScreen() {
    val scope = rememberCoroutineScope()
    val nav = LocalNav.current
    val state = MarketingState
    val refreshing = remember { mutableStateOf(false) }

    // The chip filters on the server, so switching it loads again.
    LaunchedEffect(Session.user?.id, state.onlyWithMedia) {
        state.ensureOwner()
        state.load()
    }

    // A marketing push names the booking: its event opens on the review tab once the list is in.
    val target = PushRouter.marketingTarget
    LaunchedEffect(target, state.events) {
        val event = state.events?.firstOrNull { it.id == target?.bookingId } ?: return@LaunchedEffect
        PushRouter.marketingTarget = null
        val ref = Ref.ObjectRef<MarketingEvent>().apply { element = event }
        nav.push(event.clientName) { MarketingEventHost(ref)() }
    }

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch { runRefreshing(refreshing) { state.load() } } },
    ) {
        PageScroll { MarketingScreenContent(state, scope) }
    }
}
