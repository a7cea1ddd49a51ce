/*
 * Maps each tab of the customer shell to its root screen and draws the tab's icon and label.
 * Buttons that lead to another tab call onSelectTab instead of navigating themselves. Only the
 * chat tab's icon carries an unread badge, fed by ChatStore.unread.
 */
package si.brarovel.app.features.navigation

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.features.klepet.ChatListScreen
import si.brarovel.app.features.stranka.AccountScreen
import si.brarovel.app.features.stranka.BookingFlowScreen
import si.brarovel.app.features.stranka.HomeScreen
import si.brarovel.app.features.stranka.OrdersScreen

/** Korenski zaslon zavihka v lupini za stranke. */
@Composable
fun CustomerTabScreen(tab: CustomerTab, onSelectTab: (CustomerTab) -> Unit) {
    when (tab) {
        // Cross-tab actions switch tabs: booking goes to REZERVACIJA, orders go to NAROCILA, and
        // sign-in goes to RACUN.
        CustomerTab.DOMOV -> HomeScreen(onBook = { onSelectTab(CustomerTab.REZERVACIJA) })
        CustomerTab.REZERVACIJA -> BookingFlowScreen(onShowOrders = { onSelectTab(CustomerTab.NAROCILA) })
        CustomerTab.NAROCILA -> OrdersScreen(onBook = { onSelectTab(CustomerTab.REZERVACIJA) }, onSignIn = { onSelectTab(CustomerTab.RACUN) })
        CustomerTab.KLEPET -> ChatListScreen()
        CustomerTab.RACUN -> AccountScreen()
    }
}

/** Ikona zavihka; Klepet nosi število neprebranih sporočil. */
@Composable
internal fun CustomerShellIcon(tab: CustomerTab, chat: ChatStore) {
    // Every tab except chat uses 0, which hides the badge. Counts above 99 are capped, so 150
    // shows "99+".
    val unread = if (tab == CustomerTab.KLEPET) chat.unread else 0
    BadgedBox(badge = { if (unread > 0) Badge { Text(if (unread > 99) "99+" else "$unread") } }) {
        Icon(tab.icon, contentDescription = tab.title)
    }
}

/**
 * The label is the same title the icon uses as its content description.
 */
@Composable
internal fun CustomerShellLabel(tab: CustomerTab) {
    Text(tab.title)
}
