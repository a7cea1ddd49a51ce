package si.brarovel.app.features.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import si.brarovel.app.core.api.NotificationsStore

/**
 * The bell badged with the unread notification count. Tapping opens the
 * Obvestila tab; it shows as selected while that tab is the current one.
 */
@Composable
internal fun RowScope.NotificationsButton(
    notifications: NotificationsStore,
    tabs: List<AppModule>,
    tab: MutableState<AppModule>,
    menuModule: MutableState<AppModule?>,
) {
    // This is read during composition, so the badge shows whatever unread holds at each
    // recomposition.
    val unread = notifications.unread
    // Only tab decides the selected look. menuModule plays no part in it.
    val selected = tab.value == AppModule.OBVESTILA
    // The remember keeps the click handler as one instance across recompositions.
    BellButton(
        unread = unread,
        selected = selected,
        onClick = remember(tabs, tab) { { openNotifications(tabs, tab, menuModule) } },
    )
}
