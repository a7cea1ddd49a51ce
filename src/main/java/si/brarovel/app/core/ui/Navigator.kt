package si.brarovel.app.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import si.brarovel.app.core.api.NotificationsStore

/**
 * Hand-rolled stack navigation. The root is a normal [NavEntry] with key 0 and is never popped;
 * pushed entries get increasing keys.
 */
class Navigator(rootTitle: String?, root: @Composable () -> Unit) {
    /**
     * Key 0 belongs to the root, so pushed keys start at 1 and are not reused after a pop.
     */
    private var nextKey = 1
    val stack: SnapshotStateList<NavEntry> = mutableStateListOf(NavEntry(0, rootTitle, root))
    val top: NavEntry get() = stack.last()
    val canPop: Boolean get() = stack.size > 1

    fun push(title: String?, content: @Composable () -> Unit) {
        stack.add(NavEntry(nextKey++, title, content))
    }

    fun pop() {
        // The size guard keeps the root, so popping a root-only stack does nothing.
        if (stack.size > 1) stack.removeAt(stack.lastIndex)
    }

    fun popToRoot() {
        while (stack.size > 1) stack.removeAt(stack.lastIndex)
    }

    /** Draws the top bar (with the bell when [showsNotifications]) and the top entry. */
    @Composable
    fun Host(showsNotifications: Boolean = false, notifications: NotificationsStore? = null, onOpenNotifications: () -> Unit = {}) =
        NavHost(this, showsNotifications, notifications, onOpenNotifications)
}
