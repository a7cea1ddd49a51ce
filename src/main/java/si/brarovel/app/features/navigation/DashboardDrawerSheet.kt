/*
 * Turns menu, tab and drawer state into DashboardDrawer inputs and wraps each action in a
 * remembered callback. The close, preview and sign-out callbacks launch their work in the passed
 * scope and return without waiting for it.
 */
package si.brarovel.app.features.navigation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.models.SessionUser

/**
 * Content of the modal drawer sheet: lists the menu modules that are not
 * already shown as tabs and highlights the open menu module, or else the
 * current tab.
 */
@Composable
internal fun ColumnScope.DashboardDrawerSheet(
    menu: List<AppModule>,
    user: SessionUser,
    scope: CoroutineScope,
    drawer: DrawerState,
    tabs: List<AppModule>,
    tabState: MutableState<AppModule>,
    menuModuleState: MutableState<AppModule?>,
) {
    // Keeps the order of menu and drops any module that is already a tab.
    val drawerModules = menu.filterNot { it in tabs }
    // An open menu module outranks the current tab, so no tab is highlighted while it is set.
    val drawerSelected = menuModuleState.value ?: tabState.value
    val openMenuModule = remember(scope, drawer, tabs, tabState) {
        { module: AppModule ->
            openModule(scope, tabs, drawer, menuModuleState, tabState, module)
        }
    }
    // The trailing Unit makes the lambda return Unit rather than the launched Job.
    val closeDrawer = remember(scope, drawer) {
        { scope.launch { drawer.close() }; Unit }
    }
    // The preview flag is set at once, before the drawer finishes closing, because launch does not
    // wait.
    val openCustomerPreview = remember(scope, drawer) {
        { scope.launch { drawer.close() }; Session.customerPreview = true }
    }
    val signOut = remember(scope) {
        { scope.launch { Session.signOut() }; Unit }
    }
    DashboardDrawer(
        modules = drawerModules,
        selected = drawerSelected,
        user = user,
        onOpen = openMenuModule,
        onClose = closeDrawer,
        onCustomerPreview = openCustomerPreview,
        onSignOut = signOut,
    )
}
