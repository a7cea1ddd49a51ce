/*
 * Renders the customer orders tab. A guest gets a prompt to book or sign in, and a signed-in user
 * gets a list built from mutable state holders that are passed to loadOrders. On each
 * recomposition those holders are split into open requests, paid orders, fillable event forms and
 * bookings not linked to any inquiry. The load runs again when the user id changes, after a pull
 * to refresh, when the form sheet closes, and on resume after a deposit checkout was opened. The
 * row composables turn a Booking or a MyInquiry into one line with a date or title, a caption and
 * a status badge.
 */
package si.brarovel.app.features.stranka

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import kotlinx.coroutines.launch

import si.brarovel.app.core.api.Session
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.FormResponseStatus
import si.brarovel.app.core.models.InquiryStatus
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.core.models.MyInquiry
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.features.racuni.InvoicePdfSheet

/**
 * Session.user is read when this composes; the list branch needs only onBook, while the guest
 * prompt gets both callbacks.
 */
@Composable
fun OrdersScreen(onBook: () -> Unit, onSignIn: () -> Unit) {
    // A guest sees a prompt instead of the list.
    if (Session.user == null) OrdersGuestPrompt(onBook, onSignIn) else OrdersList(onBook)
}

@Composable
private fun OrdersGuestPrompt(onBook: () -> Unit, onSignIn: () -> Unit) {
    // The prompt holds no state; both buttons simply forward to the caller's callbacks.
    PageScroll(spacing = 20.dp) {
        Column(Modifier.brarovelCard(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Naročil še ne obstaja.", style = T.title3)
            PrimaryButton("Rezerviraj termin", onBook)
            GhostButton("Prijava za obstoječe stranke", onSignIn)
        }
    }
}

/**
 * The signed-in stranka's orders, bookings and event forms still to fill in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OrdersList(onBook: () -> Unit) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means the first load has not finished, which differs from an empty list; every derived
    // list below reads it through orEmpty, so null behaves as empty.
    val inquiries = remember { mutableStateOf<List<MyInquiry>?>(null) }
    // Bookings, forms and invoices start empty, so before a load they show nothing rather than a
    // loading state.
    val bookings = remember { mutableStateOf(emptyList<Booking>()) }
    val forms = remember { mutableStateOf(emptyList<FormResponse>()) }
    val invoices = remember { mutableStateOf(emptyList<Invoice>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // A non-null openInvoice opens the PDF sheet at the end of this function, and setting it back
    // to null closes it.
    val openInvoice = remember { mutableStateOf<Invoice?>(null) }
    // Holds the token that is handed to FormFillScreen; non-null opens the full-screen form sheet.
    val fillForm = remember { mutableStateOf<String?>(null) }
    val paying = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    // Set when a deposit checkout is opened, so the list reloads when the
    // user returns to the app.
    val reloadOnResume = remember { mutableStateOf(false) }

    // Keyed on the user id, so the load runs on first composition and again whenever that id
    // changes.
    LaunchedEffect(Session.user?.id) { loadOrders(inquiries, bookings, forms, invoices, error) }

    // Returning from the deposit checkout reloads the orders, so a fresh
    // payment shows at once.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle object; the value built from lifecycle and observer is the effect's
    // result, run when the key changes or the list leaves composition.
    DisposableEffect(lifecycle) {
        // The observer is registered once per lifecycle, so it reads the flag through its state
        // holder and sees the current value.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && reloadOnResume.value) {
                // Cleared before launching, so a later resume without a new checkout does not
                // reload again.
                reloadOnResume.value = false
                // The observer runs outside composition, so the load is started in the remembered
                // scope, which is cancelled when the list leaves composition.
                scope.launch { loadOrders(inquiries, bookings, forms, invoices, error) }
            }
        }
        lifecycle.addObserver(observer)
        OrdersListObserverDisposable(lifecycle, observer)
    }

    // Everything below is recomputed from the current state on each recomposition, so any load
    // that replaces a list updates these splits at once.
    val today = SL.today()
    // A form is fillable only when it is not ODDANO, its slug starts with podatki-dogodka (a null
    // slug fails), and its booking's event day is not before today; a missing booking yields true
    // through ?: and is hidden. For example, with today 10 May, an event on 9 May is hidden and
    // one on 10 May is shown.
    val fillable = forms.value.filter {
        it.status != FormResponseStatus.ODDANO && it.form.slug?.startsWith("podatki-dogodka") == true &&
            !(it.booking?.let { b -> SL.day(b.eventDate).isBefore(today) } ?: true)
    }
    // Open requests are unpaid inquiries that are neither ZAVRNJENO nor ARHIVIRANO, while
    // currentAndPast takes every paid inquiry whatever its status, so an unpaid rejected or
    // archived inquiry appears in neither list.
    val requests = inquiries.value.orEmpty().filter { !it.isPaid && it.status != InquiryStatus.ZAVRNJENO && it.status != InquiryStatus.ARHIVIRANO }
    val currentAndPast = inquiries.value.orEmpty().filter { it.isPaid }
    // The set holds every booking id attached to an inquiry, and only bookings whose id is not in
    // it are kept as uninvoicedBookings; the set keeps each lookup constant time.
    val linkedBookingIds = inquiries.value.orEmpty().mapNotNull { it.booking?.id }.toSet()
    val uninvoicedBookings = bookings.value.filter { it.id !in linkedBookingIds }

    // The content receives the derived lists together with the mutable holders, including paying,
    // reloadOnResume, fillForm and openInvoice.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        // The reload never throws for a failed request, so a failing refresh still turns the
        // spinner off.
        onRefresh = { scope.launch { refreshOrders(refreshing, inquiries, bookings, forms, invoices, error) } },
        modifier = Modifier.fillMaxSize(),
        content = OrdersListPullToRefreshContent(
            requests, fillable, error, scope, context, paying, reloadOnResume, fillForm,
            currentAndPast, uninvoicedBookings, inquiries, onBook, nav, invoices, openInvoice,
        ),
    )

    // Dismissing sets openInvoice back to null, which drops the sheet on the next recomposition.
    openInvoice.value?.let { invoice ->
        InvoicePdfSheet(invoice) { openInvoice.value = null }
    }

    // Fill in the event form inside the app; the list reloads when the sheet
    // closes.
    fillForm.value?.let { token ->
        FullScreenSheet(title = "Podatki dogodka", onDismiss = { fillForm.value = null; scope.launch { loadOrders(inquiries, bookings, forms, invoices, error) } }) { FormFillScreen(token) }
    }
}

/** The title an order wears across the app: what the event is, and when. */
internal fun orderTitle(i: MyInquiry): String = listOfNotNull(
    i.services?.firstOrNull() ?: i.eventType.label,
    i.eventDate?.let { SL.longDate(it) },
).joinToString(" · ")

@Composable
internal fun OrdersBookingRow(b: Booking, onClick: () -> Unit) {
    // The whole row is the click target, and padding is applied after clickable, so the padded
    // area also responds to taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            SL.date(b.eventDate),
            style = T.footnote.copy(fontFamily = FontFamily.Monospace),
            color = AppTheme.accent,
            maxLines = 1,
        )
        Spacer(Modifier.width(14.dp))
        // The weighted middle column takes all remaining width, which keeps the badge at the far
        // end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(b.eventType.label, style = T.subheadline.copy(fontWeight = FontWeight.Medium))
            // The caption joins venue and start time and drops null parts; venue Hall with start
            // 18:00 gives "Hall · od 18:00", and with both null it is empty.
            Text(
                listOfNotNull(b.venue, b.startTime?.let { "od $it" }).joinToString(" · "),
                color = AppTheme.mist,
                style = T.caption,
            )
        }
        Spacer(Modifier.width(8.dp))
        // No badge is drawn when the status has no displayLabel.
        b.status.displayLabel?.let { Badge(it, b.status.tone) }
    }
}

/**
 * A single order row: title, reference and venue, and a status badge.
 * showChevron adds a trailing arrow for a row that opens a detail screen.
 */
@Composable
internal fun OrdersInquiryRow(i: MyInquiry, title: String, showChevron: Boolean) {
    // Unlike the booking row, this row has no click modifier, so any tap handling is left to the
    // caller.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = T.subheadline.copy(fontWeight = FontWeight.Medium), maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The caption drops null parts; for example, reference 42 with no venue gives
            // "Naročilo 42".
            Text(
                listOfNotNull(i.reference?.let { "Naročilo $it" }, i.venue).joinToString(" · "),
                color = AppTheme.mist,
                style = T.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Once a booking is attached, its status is shown instead of the
        // inquiry's.
        val b = i.booking
        // If a booking is attached but its status has no displayLabel, no badge appears at all,
        // even though the inquiry has a status of its own.
        if (b != null) b.status.displayLabel?.let { Badge(it, b.status.tone) } else Badge(i.status.label, i.status.tone)
        // The arrow and its spacer are added only on request, so a row without a chevron keeps the
        // badge flush against the end padding.
        if (showChevron) {
            Spacer(Modifier.width(12.dp))
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp), tint = AppTheme.mist)
        }
    }
}
