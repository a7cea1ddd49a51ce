/*
 * Draws a BellButton from the store's unread value and whether module is OBVESTILA. A tap clears
 * menuModule before openNotifications runs with the tab list and shared state.
 */
package si.brarovel.app.features.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import si.brarovel.app.core.api.NotificationsStore

@Composable
private fun RowScope.NotificationsBellContent(
    notifications: NotificationsStore,
    module: AppModule,
    tabs: List<AppModule>,
    tab: MutableState<AppModule>,
    menuModule: MutableState<AppModule?>
) {
    BellButton(notifications.unread, module == AppModule.OBVESTILA) {
        menuModule.value = null
        openNotifications(tabs, tab, menuModule)
    }
}
