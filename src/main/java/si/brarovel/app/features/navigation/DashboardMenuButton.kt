/*
 * Shows a menu icon in a bar, and tapping it launches a coroutine in the given scope that animates
 * the drawer open.
 */
package si.brarovel.app.features.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.ui.BarIcon

/**
 * The menu button that opens the navigation drawer.
 */
@Composable
internal fun DashboardMenuButton(scope: CoroutineScope, drawer: DrawerState) {
    // The handler is remembered per scope and drawer, so recomposition reuses it, and
    // drawer.open() suspends, so it has to run inside a launch.
    BarIcon(
        Icons.Outlined.Menu,
        "Odpri meni",
        onClick = remember(scope, drawer) { { scope.launch { drawer.open() } } },
    )
}
