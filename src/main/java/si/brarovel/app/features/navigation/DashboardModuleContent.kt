/*
 * Renders the active module's screen under a top bar whose leading slot holds the drawer menu
 * button. ModuleView gets a callback that sends any module it asks for through openModule,
 * together with the scope, tab list, drawer and both state holders.
 */
package si.brarovel.app.features.navigation

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.models.SessionUser
import si.brarovel.app.core.ui.TopBarLeading

/**
 * The active module's own screen. A module picked inside it is opened through
 * the shell's navigation.
 */
@Composable
internal fun DashboardModuleContent(
    module: AppModule,
    user: SessionUser,
    scope: CoroutineScope,
    drawer: DrawerState,
    tabs: List<AppModule>,
    tab: MutableState<AppModule>,
    menuModule: MutableState<AppModule?>,
) {
    TopBarLeading { DashboardMenuButton(scope, drawer) }
    // The remember keys keep the same callback across recompositions until scope, drawer, tabs or
    // tab change.
    ModuleView(
        module,
        user,
        remember(scope, drawer, tabs, tab) {
            { target: AppModule ->
                openModule(scope, tabs, drawer, menuModule, tab, target)
            }
        },
    )
}
