/*
 * Builds the customer app shell: a tabbed screen with a bottom navigation bar, a notifications
 * sheet, and chat and notification stores that live as long as the shell is composed. Effects
 * keyed on the user id start or reset these stores according to the user's "obvestila" and
 * "klepet" permissions. They also send the selected tab back to Domov when it is no longer
 * offered. Push targets from PushRouter switch tabs and close the sheet, and app lifecycle
 * callbacks refresh or pause the stores. Both stores are exposed to descendants through LocalChat
 * and LocalNotifications.
 */
package si.brarovel.app.features.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.NotificationsStore
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.models.SessionUser
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.push.RequestPushPermission
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.rememberNavigator
import si.brarovel.app.features.obvestila.NotificationsScreen
import si.brarovel.app.features.stranka.prefetchOfferPreviews

/**
 * Lupina za stranko: zavihki, obvestila, klepet in usmerjanje iz potisnih obvestil.
 */
@Composable
fun CustomerShell(user: SessionUser?) {
    // The lifecycle callbacks are not coroutines, so this scope is used to launch the suspending
    // notifications refresh from them.
    val sessionScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered without keys, so the same store instances survive recomposition and a change of
    // user; the effects below reset or stop them instead.
    val notifications = remember { NotificationsStore() }
    val chat = remember { ChatStore() }
    DisposableEffect(chat) { onDispose { chat.stop() } }

    // The state object itself is kept so the nav bar content can write the selection directly;
    // rememberSaveable keeps the chosen tab across configuration changes.
    val tabState = rememberSaveable { mutableStateOf(CustomerTab.DOMOV) }
    var tab by tabState
    var showNotifications by remember { mutableStateOf(false) }

    // Recomputed on every recomposition. A signed-in user gets every entry in declaration order,
    // with only KLEPET filtered out, so DOMOV and NAROCILA are always present. The guest list
    // never contains KLEPET.
    val tabs = if (user == null) {
        // Gost vidi fiksen nabor zavihkov za predogled.
        listOf(CustomerTab.DOMOV, CustomerTab.REZERVACIJA, CustomerTab.NAROCILA, CustomerTab.RACUN)
    } else {
        // Klepet je viden le, če ga uporabnik sme videti.
        CustomerTab.entries.filter { it != CustomerTab.KLEPET || user.canSee("klepet") }
    }
    // Both flags are false for a guest, so a guest gets no permission request, no polling, no chat
    // and no notification button.
    val seesNotifications = user != null && user.canSee("obvestila")
    val seesChat = user != null && user.canSee("klepet")

    // Keyed only on the user id, so a permission change for the same id does not restart this
    // effect; it acts on the seesNotifications value from the composition that launched it.
    LaunchedEffect(user?.id) {
        if (!seesNotifications) {
            notifications.reset()
            return@LaunchedEffect
        }
        // Runs in the effect's coroutine, so any suspension here is cancelled when the id changes
        // or the shell leaves composition.
        notifications.poll()
    }

    if (seesNotifications) {
        RequestPushPermission(user?.id)
    }

    LaunchedEffect(user?.id) {
        if (user == null || !seesChat) {
            chat.stop()
            return@LaunchedEffect
        }
        // start must come before poll; the token is read from Session once, when the effect
        // launches.
        chat.start(user, Session.accessToken)
        chat.poll()
    }

    // The Unit key runs the prefetch once per composition of the shell, not again when the user
    // changes.
    LaunchedEffect(Unit) { prefetchOfferPreviews(context) }

    // Ob menjavi seje se izbrani zavihek vrne na Domov, če ni več na voljo.
    LaunchedEffect(user?.id) {
        // For example, a user who loses the "klepet" permission while on KLEPET drops back to
        // DOMOV, but only once the user id changes and this effect reruns.
        if (tab !in tabs) tab = CustomerTab.DOMOV
        if (user == null) showNotifications = false
    }

    // Potisno obvestilo za klepet odpre zavihek Klepet, če ga uporabnik vidi.
    val chatTarget = PushRouter.chatTarget
    // Reading chatTarget during composition makes a new target restart this effect; inside, the
    // current value is read again. When chat is not offered, the target is cleared instead of
    // being left pending.
    LaunchedEffect(chatTarget) {
        if (PushRouter.chatTarget != null) {
            if (CustomerTab.KLEPET in tabs) tab = CustomerTab.KLEPET
            else PushRouter.chatTarget = null
            // An open notification sheet closes, so the target shows.
            showNotifications = false
        }
    }
    val bookingTarget = PushRouter.bookingTarget
    LaunchedEffect(bookingTarget) {
        if (PushRouter.bookingTarget != null) {
            // No availability check is needed, since NAROCILA is in both the guest list and the
            // signed-in list. The target is not cleared here.
            tab = CustomerTab.NAROCILA
            showNotifications = false
        }
    }

    // Ob vrnitvi v ospredje osveži obvestila in po potrebi znova poveže klepet;
    // ob odhodu v ozadje klepet začasno ustavi.
    OnAppLifecycle(
        {
            // Foreground: notifications are refreshed only with that permission, and chat
            // reconnects with the current session token.
            if (user != null) {
                if (seesNotifications) {
                    sessionScope.launch { notifications.refresh() }
                }
                if (seesChat) chat.reconnectIfNeeded(Session.accessToken)
            }
        },
        { if (user != null) chat.suspend() },
    )

    CompositionLocalProvider(
        LocalChat provides chat,
        LocalNotifications provides notifications,
    ) {
        // Keyed by tab name, so each tab's saveable state is kept while another tab is shown and
        // restored when it returns.
        val holder = rememberSaveableStateHolder()
        // The map is rebuilt on each recomposition, but every navigator comes from
        // rememberNavigator inside key(entry), so each tab keeps its own instance. Hidden tabs get
        // one too, which lets getValue(tab) find any entry. DOMOV gets a null title.
        val navigators = mutableMapOf<CustomerTab, Navigator>()
        for (entry in CustomerTab.entries) {
            key(entry) {
                navigators[entry] = rememberNavigator(if (entry != CustomerTab.DOMOV) entry.title else null) {
                    // Lets a tab's screens switch to another tab through the shared tab state.
                    CustomerTabScreen(tab = entry, onSelectTab = { tab = it })
                }
            }
        }

        Column(
            Modifier
                .fillMaxSize()
                .background(AppTheme.night)
                .statusBarsPadding(),
        ) {
            // The weight gives tab content all the height left over by the progress indicator and
            // the navigation bar.
            Box(Modifier.weight(1f)) {
                holder.SaveableStateProvider(tab.name) {
                    Column {
                        // Shown above the content of every tab while the preview flag is set.
                        if (Session.customerPreview) PreviewBanner()
                        navigators.getValue(tab).Host(
                            showsNotifications = seesNotifications,
                            notifications = notifications,
                            onOpenNotifications = { showNotifications = true },
                        )
                    }
                }
            }
            UpdateProgress()
            NavigationBar(containerColor = AppTheme.ink, tonalElevation = 0.dp) {
                CustomerShellNavBarContent(tabs, navigators, tabState, chat)
            }
        }

        // Composed inside the provider, so NotificationsScreen can read LocalChat and
        // LocalNotifications.
        if (showNotifications) {
            FullScreenSheet("Obvestila", { showNotifications = false }) {
                NotificationsScreen()
            }
        }
    }
}

/**
 * A centered full-screen placeholder for an account awaiting approval, greeting the user by the
 * given name; it uses the same night background as the shell.
 */
@Composable
fun PendingAccessNote(name: String) {
    Box(
        Modifier
            .fillMaxSize()
            .background(AppTheme.night),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(
                Icons.Outlined.HourglassEmpty,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = AppTheme.accent,
            )
            Text("Ra\u010dun \u010daka na odobritev", style = T.title3)
            Text(
                "Pozdravljen, $name. Ko ti Vita Beat odobri dostop, se ti bo tukaj pokazal tvoj dogodek.",
                color = AppTheme.mist,
                textAlign = TextAlign.Center,
                style = T.subheadline,
            )
        }
    }
}

@Composable
private fun PreviewBanner() {
    Row(
        Modifier
            .fillMaxWidth()
            .background(AppTheme.amber)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Visibility,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AppTheme.ink,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "Gledate kot stranka",
            modifier = Modifier.weight(1f),
            color = AppTheme.ink,
            style = T.subheadline.copy(fontWeight = FontWeight.SemiBold),
        )
        // The clickable is applied before the inner padding, so the whole pill, padding included,
        // responds to taps.
        Text(
            "Nazaj",
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.2f), CircleShape)
                .clickable { Session.customerPreview = false }
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = AppTheme.ink,
            style = T.subheadline.copy(fontWeight = FontWeight.Bold),
        )
    }
}
