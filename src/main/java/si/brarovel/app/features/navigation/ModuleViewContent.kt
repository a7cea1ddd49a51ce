package si.brarovel.app.features.navigation

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.models.SessionUser

@Composable
private fun ModuleViewContent(
    module: AppModule,
    user: SessionUser,
    scope: CoroutineScope,
    drawer: DrawerState,
    tabs: List<AppModule>,
    tab: MutableState<AppModule>,
    menuModule: MutableState<AppModule?>
) {
    // Clicks are only forwarded to open on the given scope, along with the drawer, tabs, tab and
    // menu state.
    ModuleView(module, user) { clicked ->
        scope.open(tabs, drawer, menuModule, tab, clicked)
    }
}
