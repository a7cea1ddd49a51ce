package si.brarovel.app.features.dogodki

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.BookingStatus
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.openInApp

/** Dogodki ekipe: rezervacije, ki čakajo potrditev, aktualni dogodki in arhiv po letih. */
@Composable
fun EventsListScreen() {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val archive = rememberSaveable { mutableStateOf(false) }
    val bannerRefresh = remember { mutableIntStateOf(0) }
    val bookings = remember { mutableStateOf<List<Booking>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val all = remember { mutableStateOf<List<Booking>?>(null) }
    val packages = remember { mutableStateOf<List<PackageItem>>(emptyList()) }
    val creating = remember { mutableStateOf(false) }
    val content = EventsListColumnContent(
        Session.isTeam, scope, archive, bannerRefresh, bookings, error, all, packages, context, nav, creating, Session.isAdmin,
    )

    // A decision from anywhere (card, push prompt) may turn a reservation into a booking.
    LaunchedEffect(archive.value, PushRouter.approvalsChanged) {
        eventsListLoad(bannerRefresh, archive, bookings, error, all, packages)
    }
    // A push about a booking opens its detail.
    LaunchedEffect(PushRouter.bookingTarget) {
        val target = PushRouter.bookingTarget ?: return@LaunchedEffect
        PushRouter.bookingTarget = null
        nav.push("") { BookingDetailScreen(target.bookingId) }
    }

    RefreshBox({ eventsListLoad(bannerRefresh, archive, bookings, error, all, packages) }) {
        PageScroll(spacing = 12.dp) {
            with(content) { Content() }
        }
    }
    if (creating.value) {
        NewBookingSheet(
            onDismiss = { creating.value = false },
            onSaved = { id ->
                creating.value = false
                scope.launch { eventsListLoad(bannerRefresh, archive, bookings, error, all, packages) }
                nav.push("") { BookingDetailScreen(id) }
            },
        )
    }
}

/**
 * Loads the shown list (current or archive), all bookings for the year stats and the packages;
 * each load also has the reservations banner reload.
 */
internal suspend fun eventsListLoad(
    bannerRefresh: MutableIntState,
    archive: MutableState<Boolean>,
    bookings: MutableState<List<Booking>?>,
    error: MutableState<String?>,
    all: MutableState<List<Booking>?>,
    packages: MutableState<List<PackageItem>>,
) {
    bannerRefresh.intValue++
    try {
        val shown = Api.request<List<Booking>>("/bookings?arhiv=${if (archive.value) 1 else 0}")
        all.value = Api.request<List<Booking>>("/bookings")
        bookings.value = shown
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage
    }
    // A failed fetch leaves the package list as it was; the list of events does not depend on it.
    runCatching { Api.request<List<PackageItem>>("/packages") }.onSuccess { packages.value = it }
}

/** A booking row of the list; it opens the booking's detail. Amounts show to admins only. */
internal fun eventsListBooking(
    isAdmin: Boolean,
    nav: Navigator,
    scope: CoroutineScope,
    archive: MutableState<Boolean>,
    bannerRefresh: MutableIntState,
    bookings: MutableState<List<Booking>?>,
    error: MutableState<String?>,
    all: MutableState<List<Booking>?>,
    packages: MutableState<List<PackageItem>>,
): @Composable (Booking) -> Unit = { b ->
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { nav.push("") { BookingDetailScreen(b.id) } }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(SL.date(b.eventDate), color = AppTheme.accent, style = T.footnote)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(b.client?.name ?: "Brez stranke", style = T.subheadline.copy(fontWeight = FontWeight.Medium))
            Text(listOfNotNull(b.eventType.label, b.venue).joinToString(" · "), color = AppTheme.mist, style = T.caption)
        }
        if (isAdmin) b.priceCents?.let { Text(SL.eur(it), style = T.subheadline) }
        else Badge(b.status.label, b.status.tone)
    }
}

/** A package row; it opens the package's offer. */
internal fun eventsListPackage(context: Context, nav: Navigator): @Composable (PackageItem) -> Unit = { p ->
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { openInApp(context, "${Api.baseUrl}/packages/${p.id}/ponudba.pdf") }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(p.name, Modifier.weight(1f), style = T.subheadline)
        Text(p.currentPriceCents?.let { SL.eur(it) } ?: "Po dogovoru", color = AppTheme.mist, style = T.caption)
    }
}

/** Bookings by the year of their event, in the list's order. */
internal fun byYear(rows: List<Booking>): List<Pair<Int, List<Booking>>> =
    rows.groupBy { SL.day(it.eventDate).year }.toList()

/** A year's figures from all bookings: done and upcoming events, earned and the year's total. */
internal fun stats(all: List<Booking>?, year: Int): YearStats {
    val events = all.orEmpty().filter { SL.day(it.eventDate).year == year && it.status != BookingStatus.ODPOVEDANO }
    val done = events.filter { it.status == BookingStatus.IZVEDENO || SL.day(it.eventDate) < SL.today() }
    return YearStats(
        done = done.size,
        ahead = events.size - done.size,
        earned = done.sumOf { it.priceCents ?: 0 },
        total = events.sumOf { it.priceCents ?: 0 },
    )
}

@Composable
internal fun YearHeader(year: Int, stats: YearStats, isAdmin: Boolean) {
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("$year", Modifier.weight(1f), style = T.title3.copy(fontWeight = FontWeight.Bold))
            Text("Izvedeno ${stats.done} · Pred nami ${stats.ahead}", color = AppTheme.mist, style = T.caption)
        }
        if (isAdmin) {
            Text("Zasluženo ${SL.eur(stats.earned)} od ${SL.eur(stats.total)}", color = AppTheme.mist, style = T.caption)
        }
    }
}

/** Reservations waiting for the team's approval; reloads whenever [count] changes. */
@Composable
internal fun NewReservationsBanner(count: Int, onRefresh: () -> Any) {
    val items = remember { mutableStateOf<List<PendingReservation>>(emptyList()) }
    LaunchedEffect(count) { loadBannerItems(items) }
    items.value.forEach { ReservationApprovalCard(it, onChange = { onRefresh() }) }
}
