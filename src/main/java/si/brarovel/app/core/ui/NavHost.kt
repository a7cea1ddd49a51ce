package si.brarovel.app.core.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.api.NotificationsStore

/** The navigator of the tab a screen is shown in. */
val LocalNav: ProvidableCompositionLocal<Navigator> = staticCompositionLocalOf { error("Navigator ni na voljo") }

/** The entry (or sheet) whose top bar the current content controls. */
internal val LocalNavEntry = compositionLocalOf<NavEntry?> { null }

/** A navigator kept for the life of the calling composition, with [root] at the bottom. */
@Composable
fun rememberNavigator(title: String?, root: @Composable () -> Unit): Navigator =
    remember { Navigator(title, root) }

/** Sets the title of the top bar this screen is shown under; "" hides it. */
@Composable
fun TopBarTitle(text: String) {
    val entry = LocalNavEntry.current ?: return
    SideEffect { entry.title = text }
}

/** Replaces the top bar's leading slot while this call stays in composition. */
@Composable
fun TopBarLeading(content: @Composable () -> Unit) {
    val entry = LocalNavEntry.current ?: return
    val latest by rememberUpdatedState(content)
    DisposableEffect(entry) {
        entry.leading = { latest() }
        onDispose { entry.leading = null }
    }
}

/** Puts [content] at the end of the top bar while this call stays in composition. */
@Composable
fun TopBarActions(content: @Composable RowScope.() -> Unit) {
    val entry = LocalNavEntry.current ?: return
    val latest by rememberUpdatedState(content)
    DisposableEffect(entry) {
        entry.actions = { latest() }
        onDispose { entry.actions = null }
    }
}

/** Handles system back while [enabled], ahead of the navigator's own pop. */
@Composable
fun ScreenBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    BackHandler(enabled, onBack)
}

/** Draws the top bar and the top entry of [nav]; back pops. */
@Composable
internal fun NavHost(
    nav: Navigator,
    showsNotifications: Boolean,
    notifications: NotificationsStore?,
    onOpenNotifications: () -> Unit,
) {
    val holder = rememberSaveableStateHolder()
    val top = nav.top
    BackHandler(nav.canPop) { nav.pop() }
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Column(Modifier.fillMaxSize()) {
            val back: @Composable () -> Unit = { BarIcon(Icons.AutoMirrored.Outlined.ArrowBack, "Nazaj") { nav.pop() } }
            val leading = top.leading ?: back.takeIf { nav.canPop }
            if (top.title != null || leading != null || top.actions != null || showsNotifications) {
                TopBar(top.title, leading) {
                    top.actions?.invoke(this)
                    if (showsNotifications) Bell(notifications?.unread ?: 0, onOpenNotifications)
                }
            }
            Box(Modifier.weight(1f)) {
                CompositionLocalProvider(LocalNav provides nav, LocalNavEntry provides top) {
                    key(top.key) {
                        holder.SaveableStateProvider(top.key) { top.content() }
                    }
                }
            }
        }
    }
}

@Composable
internal fun TopBar(title: String?, leading: (@Composable () -> Unit)?, actions: @Composable RowScope.() -> Unit) {
    Column(Modifier.background(AppTheme.night)) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leading != null) leading() else Spacer(Modifier.width(16.dp))
            Text(
                title.orEmpty(),
                Modifier.weight(1f),
                style = T.headline,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            actions()
        }
        Hairline()
    }
}

@Composable
private fun Bell(unread: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Box {
            Icon(Icons.Outlined.Notifications, "Obvestila")
            if (unread > 0) {
                Text(
                    if (unread > 99) "99+" else "$unread",
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 8.dp, y = (-6).dp)
                        .background(AppTheme.accent, CircleShape)
                        .padding(horizontal = 5.dp),
                    color = AppTheme.ink,
                    style = T.caption2.copy(fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}
