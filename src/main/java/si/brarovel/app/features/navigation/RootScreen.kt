/*
 * Picks the whole-app shell from Session.state: a loading screen, an unavailable screen with a
 * retry button, the customer shell (signed out or in), the team dashboard, or a note for accounts
 * without any section. RootScreen also starts the update download when a push sets
 * PushRouter.updateUrl.
 */
package si.brarovel.app.features.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.AppUpdater
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.LoadingScreen
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.T

/** Izbere lupino po stanju seje. */
@Composable
fun RootScreen() {
    // Retry runs in this scope: restore first switches to Loading, which disposes the Unavailable screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Potisno obvestilo o posodobitvi sproži prenos.
    val updateUrl = PushRouter.updateUrl
    // Keyed on the URL, so a push that sets it runs this effect. Clearing the URL before starting
    // keeps the same request from starting the download a second time.
    LaunchedEffect(updateUrl) {
        if (updateUrl != null) {
            PushRouter.updateUrl = null
            AppUpdater.start(context)
        }
    }
    Box(Modifier.fillMaxSize().background(AppTheme.night)) { RootContent(scope) }
}

@Composable
private fun RootContent(scope: CoroutineScope) {
    Box(Modifier.fillMaxSize()) {
        when (val state = Session.state) {
            Session.State.Loading -> LoadingScreen()
            is Session.State.Unavailable -> UnavailableScreen(state.message) { scope.launch { Session.restore() } }
            Session.State.SignedOut -> CustomerShell(null)
            is Session.State.SignedIn -> {
                val user = state.user
                when {
                    // Checked before the role, so even a team member with no sections sees only
                    // the pending note.
                    !user.hasAnySection -> PendingAccessNote(user.name)
                    // Example: a team member with customerPreview on gets CustomerShell(user);
                    // with it off, they get the dashboard.
                    user.role.isTeam && !Session.customerPreview -> DashboardShell(user)
                    else -> CustomerShell(user)
                }
            }
        }
    }
}

@Composable
private fun UnavailableScreen(message: String, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(message, color = AppTheme.mist, textAlign = TextAlign.Center, style = T.subheadline)
            PrimaryButton("Poskusi znova", onClick = onRetry, fullWidth = false)
        }
    }
}
