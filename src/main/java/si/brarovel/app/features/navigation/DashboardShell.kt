/*
 * Builds the team dashboard. DashboardShell owns the selected bottom tab, the module opened from
 * the drawer, and the notification and chat stores, and passes them as MutableState values to the
 * drawer, the bar and TabContent. Every module is opened through openModule: it selects a bottom
 * tab when the module is one of the user's tabs, and otherwise sets menuModule, which TabContent
 * shows in place of the tab until it is cleared. Push targets, app lifecycle events and the
 * startup checks all feed these same states, and ModuleView maps each module to its screen.
 */
package si.brarovel.app.features.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.NotificationsStore
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.models.AppVersionReport
import si.brarovel.app.core.models.PublicSettings
import si.brarovel.app.core.models.SessionUser
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.push.RequestPushPermission
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BarIcon
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.rememberNavigator
import si.brarovel.app.features.dogodki.ReservationDecisionPrompt
import si.brarovel.app.features.koledar.CalendarScreen
import si.brarovel.app.features.marketing.MarketingScreen
import si.brarovel.app.features.dogodki.EventsListScreen
import si.brarovel.app.features.obvestila.NotificationsScreen
import si.brarovel.app.features.photobooth.PhotoboothScreen
import si.brarovel.app.features.pregled.OverviewScreen
import si.brarovel.app.features.ponudba.PackagesScreen
import si.brarovel.app.features.ponudniki.VendorsScreen
import si.brarovel.app.features.racuni.InvoicesScreen
import si.brarovel.app.features.rezervacije.InquiriesScreen
import si.brarovel.app.features.tim.TeamScreen
import si.brarovel.app.features.klepet.ChatListScreen
import si.brarovel.app.features.posta.MailScreen
import si.brarovel.app.features.profil.ProfileScreen
import si.brarovel.app.features.stranka.BookingFlowScreen
import si.brarovel.app.features.stranka.OrdersScreen

/** Nadzorna plošča ekipe: spodnja vrstica, meni, zvonec in moduli. */
@Composable
fun DashboardShell(user: SessionUser) {
    // Tied to this composition. openModule and the lifecycle callbacks launch into it, so their
    // work is cancelled when the shell leaves the screen.
    val scope = rememberCoroutineScope()
    // Starts closed each time the shell enters composition; of the navigation state, only tab and
    // menuModule are saveable.
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Recomputed for the user on each recomposition. tabs.first() below assumes the user has at
    // least one tab, because first() throws on an empty list.
    val tabs = AppModule.tabs(user)
    val menu = AppModule.menu(user)
    // Survives configuration changes, so after a user change it may hold a tab that user no longer
    // has; the first effect below corrects that.
    val tab = rememberSaveable { mutableStateOf(tabs.first()) }
    // Null means the selected tab is shown; a module here covers the tab until it is cleared.
    val menuModule = rememberSaveable { mutableStateOf<AppModule?>(null) }
    // Created once per shell and shared with descendants through the composition locals below.
    val notifications = remember { NotificationsStore() }
    val chat = remember { ChatStore() }
    // Null until the public settings are read; only true shows the closed-bookings banner.
    val bookingsClosed = remember { mutableStateOf<Boolean?>(null) }
    // Holds a version report only when the server offers an update.
    val pendingUpdate = remember { mutableStateOf<AppVersionReport?>(null) }
    val seesNotifications = user.canSee("obvestila")
    val seesChat = user.canSee("klepet")

    DisposableEffect(chat) { chatDisposable(chat) }

    // Keyed on the user id, so a different user cancels the running effect and starts a new one.
    LaunchedEffect(user.id) {
        // Example: if tabs are now [PREGLED, KOLEDAR] and the saved tab is POSTA, the view falls
        // back to PREGLED.
        if (tab.value !in tabs) tab.value = tabs.first()
        if (!seesNotifications) {
            notifications.reset()
            return@LaunchedEffect
        }
        notifications.poll()
    }
    // Composed only while the user may see notifications.
    if (seesNotifications) RequestPushPermission(user.id)
    LaunchedEffect(user.id) {
        if (!seesChat) {
            chat.stop()
            return@LaunchedEffect
        }
        // Chat is started with the current session token before it is polled.
        chat.start(user, Session.accessToken)
        chat.poll()
    }
    // Both checks run once each time the shell enters composition.
    LaunchedEffect(Unit) { checkBookingsState(bookingsClosed) }
    LaunchedEffect(Unit) { reportAppVersionState(pendingUpdate) }

    // Potisno obvestilo ali obvestilo s seznama odpre modul, ki ga prikaže.
    val routed = listOf(
        PushRouter.mailTarget to AppModule.POSTA,
        PushRouter.chatTarget to AppModule.KLEPET,
        PushRouter.bookingTarget to AppModule.DOGODKI,
        PushRouter.inquiryID to AppModule.REZERVACIJE,
        PushRouter.marketingTarget to AppModule.MARKETING,
    )
    // The list always has five pairs in the same order, so the effects created in this loop keep
    // stable positions across recompositions.
    for ((target, module) in routed) {
        // Keyed on the target value, so the effect runs on first composition and again whenever
        // that target changes.
        LaunchedEffect(target) {
            // A module without a section key, or one the user cannot see, is never opened: the let
            // yields null or false, and the comparison with true fails.
            if (target != null && module.sectionKey?.let(user::canSee) == true) {
                openModule(scope, tabs, drawer, menuModule, tab, module)
            }
        }
    }

    // On return to the foreground, notifications are refreshed in the shell scope and chat
    // reconnects with the current token; on going to the background, chat is suspended.
    OnAppLifecycle(
        {
            if (seesNotifications) scope.launch { notifications.refresh() }
            if (seesChat) chat.reconnectIfNeeded(Session.accessToken)
        },
        { chat.suspend() },
    )

    // Descendants read these same chat and notifications instances through the locals instead of
    // through parameters.
    CompositionLocalProvider(
        LocalChat provides chat,
        LocalNotifications provides notifications,
    ) {
        // The drawer content and the main content receive the same tab and menuModule state
        // objects.
        ModalNavigationDrawer(
            drawerState = drawer,
            drawerContent = { DashboardDrawerContent(menu, user, scope, drawer, tabs, tab, menuModule) },
        ) {
            DashboardShellContent(tabs, user, scope, drawer, tab, menuModule, notifications, bookingsClosed, pendingUpdate, chat)
        }
        // Odločitev o rezervaciji iz potisnega obvestila; rezervacije so na zavihku Dogodki.
        ReservationDecisionPrompt(onOpen = {
            if (AppModule.DOGODKI in tabs) openModule(scope, tabs, drawer, menuModule, tab, AppModule.DOGODKI)
        })
    }
}

/** Odpre modul: zavihek, če je v spodnji vrstici, sicer kot modul iz menija. */
internal fun openModule(
    scope: CoroutineScope,
    tabs: List<AppModule>,
    drawer: DrawerState,
    menuModule: MutableState<AppModule?>,
    tab: MutableState<AppModule>,
    module: AppModule,
) {
    // Example: opening KLEPET while it is a tab selects that tab and drops any drawer module.
    // Opening TIM when it is not a tab leaves the tab unchanged, so clearing menuModule later
    // returns to that tab.
    if (module in tabs) {
        tab.value = module
        menuModule.value = null
    } else {
        menuModule.value = module
    }
    // close suspends while the drawer animates, so it is launched in the caller's scope after the
    // state has already changed.
    scope.launch { drawer.close() }
}

/** Obvestila kot zavihek, če je v vrstici, sicer kot modul iz menija. */
internal fun openNotifications(tabs: List<AppModule>, tab: MutableState<AppModule>, menuModule: MutableState<AppModule?>) {
    // Makes the same choice as openModule but leaves the drawer state alone.
    if (AppModule.OBVESTILA in tabs) {
        tab.value = AppModule.OBVESTILA
        menuModule.value = null
    } else {
        menuModule.value = AppModule.OBVESTILA
    }
}

/** Prebere javne nastavitve; ob napaki ostane stanje neznano. */
internal suspend fun checkBookings(bookingsClosed: MutableState<Boolean?>) {
    try {
        // Stores the inverse of bookingsOpen: open bookings give false, closed ones give true.
        bookingsClosed.value = !Api.get<PublicSettings>("/settings/public").bookingsOpen
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled effect stops. Any other failure leaves the value
        // unchanged, which is null on the first try, and null hides the banner.
        if (e is kotlinx.coroutines.CancellationException) throw e
    }
}

/** Zvonec s številom neprebranih; poudarjen, ko so obvestila odprta. */
@Composable
internal fun RowScope.BellButton(unread: Int, selected: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // Example: 0 shows no badge, 7 shows "7", and 150 shows "99+".
        BadgedBox(badge = { if (unread > 0) Badge { Text(if (unread > 99) "99+" else "$unread") } }) {
            Icon(Icons.Outlined.Notifications, "Obvestila", tint = if (selected) AppTheme.accent else AppTheme.mist)
        }
    }
}

/** Vsebina izbranega zavihka ali odprtega modula iz menija. */
@Composable
internal fun TabContent(
    entries: Map<AppModule, Navigator>,
    tab: MutableState<AppModule>,
    scope: CoroutineScope,
    drawer: DrawerState,
    notifications: NotificationsStore,
    tabs: List<AppModule>,
    menuModule: MutableState<AppModule?>,
    bookingsClosed: MutableState<Boolean?>,
    pendingUpdate: MutableState<AppVersionReport?>,
) {
    // With no signed-in user, nothing is drawn.
    val user = Session.user ?: return
    val seesNotifications = user.canSee("obvestila")
    val openBell = { openNotifications(tabs, tab, menuModule) }
    Column {
        // Only an explicit true shows the banner; null (not yet known) and false both hide it.
        if (bookingsClosed.value == true) {
            Text(
                "Spletne rezervacije so trenutno zaprte.",
                Modifier.fillMaxWidth().background(AppTheme.amber).padding(horizontal = 16.dp, vertical = 6.dp),
                color = AppTheme.ink,
                style = T.footnote,
            )
        }
        UpdatePrompt(pendingUpdate.value)
        val open = menuModule.value
        if (open != null) {
            // Keyed on the module, so switching to another drawer module builds a fresh navigator
            // instead of reusing the previous module's stack.
            key(open) {
                rememberNavigator(open.title) {
                    DashboardModuleContent(open, user, scope, drawer, tabs, tab, menuModule)
                }.Host(seesNotifications, notifications, openBell)
            }
        } else {
            // getValue throws if entries has no navigator for the selected tab, so entries must
            // cover every module in tabs.
            entries.getValue(tab.value).Host(seesNotifications, notifications, openBell)
        }
    }
}

/** Spodnja vrstica nadzorne plošče. */
@Composable
internal fun RowScope.NavigationBarContent(
    tabs: List<AppModule>,
    entries: Map<AppModule, Navigator>,
    tab: MutableState<AppModule>,
    menuModule: MutableState<AppModule?>,
    chat: ChatStore,
    notifications: NotificationsStore,
) {
    for (module in tabs) {
        val selected = module == tab.value
        // Only the chat and notifications tabs carry a badge count.
        val unread = when (module) {
            AppModule.KLEPET -> chat.unread
            AppModule.OBVESTILA -> notifications.unread
            else -> 0
        }
        // Example: with PREGLED selected and KLEPET open from the drawer, tapping PREGLED keeps
        // its stack and only closes KLEPET. Tapping PREGLED again then pops it to its root.
        NavigationBarItem(
            selected = selected,
            onClick = {
                // A tap leaves the drawer's module, as openModule does; a tap on the shown tab goes back to its root.
                if (selected && menuModule.value == null) entries.getValue(module).popToRoot() else tab.value = module
                menuModule.value = null
            },
            icon = {
                BadgedBox(badge = { if (unread > 0) Badge { Text(if (unread > 99) "99+" else "$unread") } }) {
                    Icon(module.icon, contentDescription = module.title)
                }
            },
            label = { Text(module.title) },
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

/** Stranski meni: moduli, pogled stranke in odjava. */
@Composable
internal fun ColumnScope.DashboardDrawer(
    modules: List<AppModule>,
    selected: AppModule,
    user: SessionUser,
    onOpen: (AppModule) -> Unit,
    onClose: () -> Unit,
    onCustomerPreview: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Header with the user's name and role label, plus a close button at the end.
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 4.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(user.name, style = T.headline)
            Text(user.role.label, style = T.caption, color = AppTheme.mist)
        }
        BarIcon(Icons.Outlined.Close, "Zapri meni", onClick = onClose)
    }
    Spacer(Modifier.size(12.dp))
    val colors = NavigationDrawerItemDefaults.colors(
        selectedContainerColor = AppTheme.accent.copy(alpha = 0.15f),
        unselectedContainerColor = AppTheme.ink,
        selectedTextColor = AppTheme.accent,
        selectedIconColor = AppTheme.accent,
        unselectedTextColor = AppTheme.mist,
        unselectedIconColor = AppTheme.mist,
    )
    // The current module is highlighted by comparing each entry with selected.
    for (module in modules) {
        NavigationDrawerItem(
            label = { Text(module.title) },
            selected = module == selected,
            onClick = { onOpen(module) },
            icon = { Icon(module.icon, contentDescription = null) },
            modifier = Modifier.padding(horizontal = 12.dp),
            colors = colors,
        )
    }
    // Takes the free height, which pushes the customer-preview and sign-out items toward the
    // bottom of the drawer.
    Spacer(Modifier.weight(1f))
    NavigationDrawerItem(
        label = { Text("Pogled stranke") },
        selected = false,
        onClick = onCustomerPreview,
        icon = { Icon(Icons.Outlined.Visibility, contentDescription = null) },
        modifier = Modifier.padding(horizontal = 12.dp),
        colors = colors,
    )
    NavigationDrawerItem(
        label = { Text("Odjava") },
        selected = false,
        onClick = onSignOut,
        icon = { Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = null) },
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
        colors = colors,
    )
}

/** Zaslon modula. */
@Composable
fun ModuleView(module: AppModule, user: SessionUser, onOpen: (AppModule) -> Unit) {
    // There is no else branch, so each new AppModule entry needs a branch here. STRANKE and
    // FINANCE open hubs that pick between two screens based on the user's sections.
    when (module) {
        AppModule.PREGLED -> OverviewScreen()
        AppModule.KOLEDAR -> CalendarScreen()
        AppModule.POSTA -> MailScreen()
        AppModule.REZERVACIJE -> InquiriesScreen()
        AppModule.KLEPET -> ChatListScreen()
        AppModule.DOGODKI -> EventsListScreen()
        AppModule.STRANKE -> PeopleHub()
        AppModule.PONUDBA -> PackagesScreen()
        AppModule.PONUDNIKI -> VendorsScreen()
        AppModule.MARKETING -> MarketingScreen()
        AppModule.PHOTOBOOTH -> PhotoboothScreen()
        AppModule.FINANCE -> FinanceHub()
        AppModule.RACUNI -> InvoicesScreen()
        AppModule.TIM -> TeamScreen()
        AppModule.OBVESTILA -> NotificationsScreen()
        // The booking flow is pushed onto the current host's navigator, and its onShowOrders pops
        // back to the orders list.
        AppModule.MOJI_DOGODKI -> LocalNav.current.let { nav ->
            OrdersScreen(onBook = { nav.push("Rezervacija") { BookingFlowScreen(onShowOrders = { nav.pop() }) } }, onSignIn = {})
        }
        AppModule.PROFIL -> ProfileScreen()
        AppModule.VEC -> MoreScreen(user)
    }
}

/** "Več": vsi vidni moduli, ki niso v spodnji vrstici, in profil. */
@Composable
private fun MoreScreen(user: SessionUser) {
    // Modules tapped here are pushed onto the navigator of the host showing this screen.
    val nav = LocalNav.current
    val tabs = AppModule.tabs(user)
    // Example: PROFIL is listed unless it is already a tab, while any other module needs a section
    // key the user can see. The order follows AppModule.entries.
    val modules = AppModule.entries.filter {
        it !in tabs && (it == AppModule.PROFIL || it.sectionKey?.let(user::canSee) == true)
    }
    PageScroll {
        DividedList(modules) { module ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { nav.push(module.title) { MoreScreenModuleContent(module, user) } }
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(module.icon, contentDescription = null, tint = AppTheme.mist)
                Text(module.title, Modifier.weight(1f), style = T.body)
                Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = AppTheme.mist)
            }
        }
    }
}

/** Ob vrnitvi v ospredje pokliče [onForeground], ob odhodu v ozadje [onBackground]. */
@Composable
fun OnAppLifecycle(onForeground: () -> Unit, onBackground: () -> Unit) {
    // If the owner changes, the effect is disposed and re-registers on the new owner's lifecycle.
    val owner = LocalLifecycleOwner.current
    // Holds the latest callbacks, so the observer, registered once per owner, always calls the
    // current lambdas.
    val foreground = rememberUpdatedState(onForeground)
    val background = rememberUpdatedState(onBackground)
    DisposableEffect(owner) {
        // Prvi ON_START je zagon, ne vrnitev.
        var started = false
        // Adding an observer to a lifecycle that is already started replays ON_START to it, and
        // the flag absorbs that event. Every later ON_START is a real return from the background.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (started) foreground.value() else started = true
                // Every ON_STOP calls the background callback, including the first one.
                Lifecycle.Event.ON_STOP -> background.value()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on disposal stops events from reaching callbacks of a composable
        // that has left the screen.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}
