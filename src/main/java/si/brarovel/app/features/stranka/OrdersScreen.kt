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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.DepositCheckout
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.FormResponseStatus
import si.brarovel.app.core.models.InquiryStatus
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.core.models.MyInquiry
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.Route
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.core.ui.localNav
import si.brarovel.app.core.ui.openInApp
import si.brarovel.app.features.racuni.InvoicePdfSheet

@Composable
fun OrdersScreen(onBook: () -> Unit, onSignIn: () -> Unit) {
    // A guest sees a prompt instead of the list.
    if (Session.user == null) OrdersGuestPrompt(onBook) else OrdersList(onBook)
}

@Composable
private fun OrdersGuestPrompt(onBook: () -> Unit) {
    PageScroll(spacing = 20.dp) {
        Column(Modifier.brarovelCard(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Naročil še ne obstaja.", style = T.title3)
            PrimaryButton("Rezerviraj termin", onBook)
        }
    }
}

/**
 * The signed-in stranka's orders, bookings and event forms still to fill in.
 */
@Composable
private fun OrdersList(onBook: () -> Unit) {
    val nav = localNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means not loaded yet, which keeps the empty-state card hidden until the first load
    // completes.
    var inquiries by remember { mutableStateOf<List<MyInquiry>?>(null) }
    var bookings by remember { mutableStateOf(emptyList<Booking>()) }
    var forms by remember { mutableStateOf(emptyList<FormResponse>()) }
    var invoices by remember { mutableStateOf(emptyList<Invoice>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var openInvoice by remember { mutableStateOf<Invoice?>(null) }
    var fillForm by remember { mutableStateOf<String?>(null) }
    var paying by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    // Set when a deposit checkout is opened, so the list reloads when the
    // user returns to the app.
    var reloadOnResume by remember { mutableStateOf(false) }

    // The four requests run in parallel. Each failure is swallowed into null, so one failed call
    // never cancels the others. Only the inquiries call reports an error; the other lists just
    // show as empty.
    suspend fun load() {
        if (Session.user == null) return
        coroutineScope {
            val inq = async { runCatching { Api.myInquiries(100).data }.getOrNull() }
            val bk = async { runCatching { Api.myBookings(100) }.getOrNull() }
            val fr = async { runCatching { Api.myFormResponses() }.getOrNull() }
            val iv = async { runCatching { Api.myInvoices() }.getOrNull() }
            val nextInquiries = inq.await()
            // After the first load this is never null, even on failure. Null therefore means only
            // that nothing has loaded yet.
            inquiries = nextInquiries ?: emptyList()
            bookings = bk.await().orEmpty()
            forms = fr.await().orEmpty()
            invoices = iv.await().orEmpty()
            error = if (nextInquiries == null) "Rezervacij ni mogoče prebrati. Povlecite navzdol za ponovni poskus." else null
        }
    }

    suspend fun pay(inquiry: MyInquiry) {
        // While this holds an inquiry id, every Pay button is disabled. Only one deposit checkout
        // can be requested at a time.
        paying = inquiry.id
        try {
            val response = Api.request("/payments/deposit", "POST", body("inquiryId" to inquiry.id) ?: JsonObject(emptyMap()))
            val text = response.decodeToString()
            // A blank response body is decoded as an empty JSON object rather than being handed to
            // the parser as empty text.
            val checkout = if (text.isBlank()) Api.json.decodeFromString(DepositCheckout.serializer(), "{}") else Api.json.decodeFromString(DepositCheckout.serializer(), text)
            // The user pays outside the app; reload when they come back.
            reloadOnResume = true
            // The flag is already set before the browser opens, so the ON_RESUME that follows the
            // return triggers the reload.
            openInApp(context, checkout.url)
            error = null
        } catch (e: Exception) {
            error = e.userMessage
        } finally {
            // Cleared in finally, so the buttons come back even when the request or decoding
            // throws.
            paying = null
        }
    }

    // Keyed on the user id, so signing in as someone else reloads the lists for that user.
    LaunchedEffect(Session.user?.id) { load() }

    // Returning from the deposit checkout reloads the orders, so a fresh
    // payment shows at once.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is registered once per lifecycle, so it reads the flag through this holder.
    // Otherwise it would keep seeing the value captured when it was created.
    val reloadOnResumeCurrent = rememberUpdatedState(reloadOnResume)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && reloadOnResumeCurrent.value) {
                // The flag is cleared before the reload starts, so a later resume without a new
                // checkout does not reload again.
                reloadOnResume = false
                scope.launch { load() }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    val today = SL.today()
    // Only unsubmitted forms whose slug starts with "podatki-dogodka" are kept, and only if the
    // event date is today or later. A form with no booking is dropped, because the null case falls
    // back to true and the whole check is then negated.
    val fillable = forms.filter {
        it.status != FormResponseStatus.ODDANO && it.form.slug?.startsWith("podatki-dogodka") == true &&
            !(it.booking?.let { b -> SL.day(b.eventDate).isBefore(today) } ?: true)
    }
    // Unpaid requests are shown, except rejected or archived ones. Paid inquiries go to
    // currentAndPast instead, so no inquiry appears in both lists.
    val requests = inquiries.orEmpty().filter { !it.isPaid && it.status != InquiryStatus.ZAVRNJENO && it.status != InquiryStatus.ARHIVIRANO }
    val currentAndPast = inquiries.orEmpty().filter { it.isPaid }
    // A booking attached to any inquiry, paid or not and whatever its status, is left out of the
    // booking cards. This keeps it from being shown twice.
    val linkedBookingIds = inquiries.orEmpty().mapNotNull { it.booking?.id }.toSet()
    val uninvoicedBookings = bookings.filter { it.id !in linkedBookingIds }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                // load never throws for a failed request, so a failing refresh still turns the
                // spinner off.
                refreshing = true
                load()
                refreshing = false
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        PageScroll {
            Text("Naročila", style = T.title3)
            error?.let { Text(it, color = AppTheme.accent, style = T.footnote) }

            // Paid orders. A booking already shown as a paid order is not
            // repeated below.
            if (currentAndPast.isNotEmpty()) {
                currentAndPast.forEach { i ->
                    Column(Modifier.brarovelCard().clickable { nav.open(Route.StrankaOrderDetail(i.id)) }, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            OrdersInquiryRow(i, orderTitle(i), showChevron = true)
                            Row(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 14.dp)) {
                                // Enabled only when a settlement invoice exists and has a PDF. The
                                // early return guards against a tap on a null invoice.
                                PrimaryButton("Račun", onClick = { openInvoice = i.settlementInvoice ?: return@PrimaryButton }, modifier = Modifier.width(168.dp), enabled = i.settlementInvoice?.hasPdf ?: false)
                            }
                        }
                }
            }
            uninvoicedBookings.forEach { b ->
                Column(Modifier.brarovelCard().clickable { nav.open(Route.StrankaBookingDetail(b.id)) }) {
                        // The row and its card open the same detail screen, so a tap anywhere on
                        // the card behaves the same.
                        OrdersBookingRow(b) { nav.open(Route.StrankaBookingDetail(b.id)) }
                        Row(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 14.dp)) {
                            PrimaryButton("Račun", onClick = { openInvoice = b.linkedInvoice ?: return@PrimaryButton }, modifier = Modifier.width(168.dp), enabled = b.linkedInvoice?.hasPdf ?: false)
                        }
                    }
            }

            // Awaiting deposit. Each request is its own card.
            if (requests.isNotEmpty()) {
                requests.forEach { i ->
                    Column(Modifier.brarovelCard().clickable { nav.open(Route.StrankaOrderDetail(i.id)) }, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            OrdersInquiryRow(i, orderTitle(i), showChevron = true)
                            Row(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 14.dp)) {
                                // Unpaid requests open their open invoice, while paid orders use
                                // the settlement invoice.
                                PrimaryButton("Račun", onClick = { openInvoice = i.openInvoice ?: return@PrimaryButton }, modifier = Modifier.width(168.dp), enabled = i.openInvoice?.hasPdf ?: false)
                                Spacer(Modifier.weight(1f))
                                PrimaryButton(
                                    if (paying == i.id) "Pošiljam…" else "Plačaj",
                                    onClick = { scope.launch { pay(i) } },
                                    enabled = paying == null,
                                )
                            }
                        }
                }
            }

            // Event forms still to fill in.
            if (fillable.isNotEmpty()) {
                fillable.forEach { r ->
                    Column(Modifier.brarovelCard().clickable { fillForm = r.token }, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Podatki o dogodku manjkajo", color = AppTheme.accent, style = T.footnote)
                            // The booking is never null here, since the fillable filter drops
                            // forms without one. The date line is therefore never blank.
                            Text(r.booking?.let { SL.date(it.eventDate) }.orEmpty(), style = T.footnote)
                            PrimaryButton("Izpolnite podatke", onClick = { fillForm = r.token })
                        }
                }
            }

            // The empty-state card waits until the first load has finished, so it never flashes
            // before data arrives. Fillable forms do not count toward emptiness.
            if (inquiries != null && inquiries.orEmpty().isEmpty() && uninvoicedBookings.isEmpty()) {
                Column(Modifier.brarovelCard(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("Tukaj bodo vaše rezervacije", style = T.title3)
                    PrimaryButton("Rezervirajte termin", onBook)
                }
            }
        }
    }

    openInvoice?.let { invoice ->
        InvoicePdfSheet(invoice) { openInvoice = null }
    }

    // Fill in the event form inside the app; the list reloads when the sheet
    // closes.
    fillForm?.let { token ->
        FullScreenSheet(title = "Podatki dogodka", onClose = { fillForm = null; scope.launch { load() } }) { FormFillScreen(token) }
    }
}

/** The title an order wears across the app: what the event is, and when. */
private fun orderTitle(i: MyInquiry): String = listOfNotNull(
    i.services?.firstOrNull() ?: i.eventType.label,
    i.eventDate?.let { SL.longDate(it) },
).joinToString(" · ")

@Composable
private fun OrdersBookingRow(b: Booking, onClick: () -> Unit) {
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
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(b.eventType.label, style = T.subheadline.copy(fontWeight = FontWeight.Medium))
            Text(
                listOfNotNull(b.venue, b.startTime?.let { "od $it" }).joinToString(" · "),
                color = AppTheme.mist,
                style = T.caption,
            )
        }
        Spacer(Modifier.width(8.dp))
        // No badge is drawn when the status has no display label.
        b.status.displayLabel?.let { Badge(it, b.status.tone) }
    }
}

/**
 * A single order row: title, reference and venue, and a status badge.
 * showChevron adds a trailing arrow for a row that opens a detail screen.
 */
@Composable
private fun OrdersInquiryRow(i: MyInquiry, title: String, showChevron: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = T.subheadline.copy(fontWeight = FontWeight.Medium), maxLines = 2, overflow = TextOverflow.Ellipsis)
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
        // With a booking attached, a null display label shows no badge at all. It does not fall
        // back to the inquiry's status.
        if (b != null) b.status.displayLabel?.let { Badge(it, b.status.tone) } else Badge(i.status.label, i.status.tone)
        if (showChevron) {
            Spacer(Modifier.width(12.dp))
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp), tint = AppTheme.mist)
        }
    }
}
