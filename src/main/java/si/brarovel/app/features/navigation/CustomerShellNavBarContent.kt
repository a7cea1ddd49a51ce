/*
 * Draws one bottom bar item per entry in tabs and highlights the one equal to the shared tab
 * state. Tapping an unselected item writes it into that state. Tapping the already selected item
 * asks that tab's navigator to pop back to its root. Icons also receive the chat store, while
 * labels depend only on the tab.
 */
package si.brarovel.app.features.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Navigator

/**
 * Customer shell bottom navigation content: one item per tab.
 */
@Composable
internal fun RowScope.CustomerShellNavBarContent(
    tabs: List<CustomerTab>,
    navigators: Map<CustomerTab, Navigator>,
    tab: MutableState<CustomerTab>,
    chat: ChatStore,
) {
    tabs.forEach { target ->
        val selected = target == tab.value
        NavigationBarItem(
            selected = selected,
            onClick = {
                // Re-tapping the current tab pops to its start destination.
                if (selected) {
                    // getValue throws if navigators has no entry for this tab, so every tab listed
                    // must have a navigator.
                    navigators.getValue(target).popToRoot()
                } else {
                    // Only the shared state changes here; whatever reads it switches the content.
                    tab.value = target
                }
            },
            icon = { CustomerShellIcon(target, chat) },
            label = { CustomerShellLabel(target) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = AppTheme.accent,
                selectedTextColor = AppTheme.accent,
                indicatorColor = AppTheme.accent.copy(alpha = 0.15f),
                unselectedIconColor = AppTheme.mist,
                unselectedTextColor = AppTheme.mist,
            ),
        )
    }
}
