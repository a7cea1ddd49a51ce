/*
 * Renders one module's screen with the drawer menu button in the top bar's leading slot. Clicks
 * inside the module go through openModule with the shared tabs, drawer, menu and tab state.
 */
package si.brarovel.app.features.navigation

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.models.SessionUser
import si.brarovel.app.core.ui.TopBarLeading

@Composable
internal fun ModuleViewContent(
    module: AppModule,
    user: SessionUser,
    scope: CoroutineScope,
    drawer: DrawerState,
    tabs: List<AppModule>,
    tab: MutableState<AppModule>,
    menuModule: MutableState<AppModule?>
) {
    TopBarLeading { DashboardMenuButton(scope, drawer) }
    ModuleView(module, user) { clicked ->
        openModule(scope, tabs, drawer, menuModule, tab, clicked)
    }
}
