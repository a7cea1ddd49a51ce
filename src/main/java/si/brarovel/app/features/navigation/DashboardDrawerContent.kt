/*
 * Wraps the drawer menu in a Material 3 modal sheet that is 280 dp wide and square-edged, with the
 * AppTheme.ink background. It passes all seven parameters straight through to
 * DashboardDrawerSheet, with tab and menuModule handed over as tabState and menuModuleState, so
 * the sheet shares the same selection state as the rest of the shell.
 */
package si.brarovel.app.features.navigation

import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.models.SessionUser
import si.brarovel.app.core.ui.AppTheme

/**
 * The off-canvas navigation drawer body: a fixed-width, square-edged ink sheet
 * holding the drawer menu.
 */
@Composable
internal fun DashboardDrawerContent(
    menu: List<AppModule>,
    user: SessionUser,
    scope: CoroutineScope,
    drawer: DrawerState,
    tabs: List<AppModule>,
    tab: MutableState<AppModule>,
    menuModule: MutableState<AppModule?>,
) {
    // RectangleShape replaces the sheet's default rounded end corners, and the width stays fixed
    // whatever the screen size.
    ModalDrawerSheet(
        modifier = Modifier.width(280.dp),
        drawerContainerColor = AppTheme.ink,
        drawerShape = RectangleShape,
    ) {
        DashboardDrawerSheet(
            menu = menu,
            user = user,
            scope = scope,
            drawer = drawer,
            tabs = tabs,
            tabState = tab,
            menuModuleState = menuModule,
        )
    }
}
