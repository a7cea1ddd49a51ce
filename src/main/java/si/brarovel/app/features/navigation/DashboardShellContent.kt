/*
 * Lays out the dashboard shell: a tab area fills the height above an update progress indicator and
 * a bottom navigation bar. Each module in tabs gets its own navigator, built from
 * ModuleViewContent. The resulting module-to-navigator map is shared by TabContent and
 * NavigationBarContent. Both read and change the same tab and menuModule state, so the bar and the
 * content stay on one selection.
 */
package si.brarovel.app.features.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.api.NotificationsStore
import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.models.AppVersionReport
import si.brarovel.app.core.models.SessionUser
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.rememberNavigator

@Composable
internal fun DashboardShellContent(
    tabs: List<AppModule>,
    user: SessionUser,
    scope: CoroutineScope,
    drawer: DrawerState,
    tab: MutableState<AppModule>,
    menuModule: MutableState<AppModule?>,
    notifications: NotificationsStore,
    bookingsClosed: MutableState<Boolean?>,
    pendingUpdate: MutableState<AppVersionReport?>,
    chat: ChatStore
) {
    // Keeps each tab's saveable state separate under the selected module's name, so returning to a
    // tab restores what it held.
    val tabHolder = rememberSaveableStateHolder()
    // key(module) ties each remembered navigator to its module rather than its list position, so
    // reordering tabs keeps each module's back stack.
    val entries = tabs.associateWith { module ->
        key(module) {
            rememberNavigator(module.title) {
                ModuleViewContent(module, user, scope, drawer, tabs, tab, menuModule)
            }
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(AppTheme.night)
            .statusBarsPadding()
    ) {
        Box(Modifier.weight(1f)) {
            tabHolder.SaveableStateProvider(key = tab.value.name) {
                TabContent(entries, tab, scope, drawer, notifications, tabs, menuModule, bookingsClosed, pendingUpdate)
            }
        }
        UpdateProgress()
        NavigationBar(
            containerColor = AppTheme.ink,
            tonalElevation = 0.dp
        ) {
            NavigationBarContent(tabs, entries, tab, menuModule, chat, notifications)
        }
    }
}
