/*
 * Shows one booking and lets each role act on it. The team sees the client's contacts, a pending
 * reservation, cancellation refunds, warnings and the event questionnaire. An admin can also edit
 * the type, date, price and deposit, and a customer sees only the money summary. BookingDetail
 * owns the state holders and passes them down to the page, the loaders and the action helpers,
 * which write their results back into those same holders. Each admin edit bumps a counter whose
 * keyed effect saves the fields one second after the last change. Every action launches a
 * coroutine that raises a busy flag, calls the Api, then reloads or navigates back; it rethrows
 * cancellation and turns any other failure into a shown message.
 */
package si.brarovel.app.features.dogodki

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import si.brarovel.app.core.ui.SectionTitle
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.models.PaymentStatus
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.Brand
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.str
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.AnswerValue
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.BookingCancellation
import si.brarovel.app.core.models.BookingStatus
import si.brarovel.app.core.models.ClientDetail
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.models.UserRole
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.ConfirmDialog
import si.brarovel.app.core.ui.DateField
import si.brarovel.app.core.ui.EmailLink
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.Hairline
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PhoneLink
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.SelectField
import si.brarovel.app.core.ui.SmallerText
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.TopBarTitle
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.features.stranka.FormFillScreen

@Composable
fun BookingDetailScreen(bookingId: String) {
    SmallerText(1) {
        BookingDetail(bookingId)
    }
}

@Composable
private fun BookingDetail(id: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val prof = Session.user;
    // These role flags choose the sections below: an admin gets the editable reservation card,
    // other team members the read-only payouts, and a customer the money grid. With no signed-in
    // user, both admin and isCustomer are false.
    val admin = prof?.role == UserRole.ADMIN
    val isCustomer = prof?.role == UserRole.CUSTOMER
    val isEmployee = Session.isTeam
    val booking = remember { mutableStateOf<Booking?>(null) }; val forms = remember { mutableStateOf<List<FormResponse>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // The edit fields are saveable, so unsaved input survives recreation of the screen; the
    // initial values here only hold the place until a booking is loaded.
    val linkedClientEmail = rememberSaveable { mutableStateOf("") }
    val editType = rememberSaveable { mutableStateOf(EventType.POROKA) }
    val editDate = rememberSaveable { mutableStateOf(LocalDate.now()) }
    val editPrice = rememberSaveable { mutableStateOf("") }
    val editDeposit = rememberSaveable { mutableStateOf("") }
    val editsLoaded = rememberSaveable { mutableStateOf(false) }
    // Edit counter; every change schedules the delayed save below.
    val reservationEdits = remember { mutableIntStateOf(0) }
    val reservationError = remember { mutableStateOf<String?>(null) }
    val packages = remember { mutableStateOf<List<PackageItem>>(emptyList()) }
    // showDelete opens the confirmation dialog; deleting is the busy flag that the delete request
    // raises and lowers.
    val showDelete = remember { mutableStateOf(false) }; val deleting = remember { mutableStateOf(false) }
    val clientUsers = remember { mutableStateOf<List<ClientDetail.ClientUser>>(emptyList()) }
    // The reservation awaiting approval that belongs to this booking, or null when there is none.
    val pendingApproval = remember { mutableStateOf<PendingReservation?>(null) }

    // Event form response; its full-name answers give the people named on the booking.
    val reservationFormResponse = forms.value.firstOrNull { r ->
        r.form.slug?.startsWith("podatki-dogodka") == true
    }
    // The questions of the event form, or none when the booking has no such response, which leaves
    // the name list empty.
    val reservationQuestions = reservationFormResponse?.form?.fields.orEmpty()
    val fullNameQuestions = reservationQuestions.filter { it.type == "fullname" }
    // Takes one name per full-name question: the first text of its answer, trimmed. Blank or
    // non-text answers are dropped. Answers "X" and "Y" give ["X", "Y"], which title() joins into
    // "<type label> · X in Y".
    val reservationPeople = fullNameQuestions.mapNotNull { q ->
        reservationFormResponse?.answers
            ?.get(q.id)
            ?.let { (it as? AnswerValue.TextList)?.value?.firstOrNull()?.trim()?.takeIf { n -> n.isNotEmpty() } }
    }
    // Loads once per booking id; a different id restarts the load.
    LaunchedEffect(id) { loadBookingDetail(id, booking, linkedClientEmail, editsLoaded, editType, editDate, editPrice, editDeposit, forms, error, pendingApproval, packages, clientUsers) }
    // Saves the edited event fields one second after the last edit.
    LaunchedEffect(reservationEdits.intValue) {
        // The counter starts at 0, so the first composition skips saving; only a real edit leads
        // to a save.
        if (reservationEdits.intValue == 0) return@LaunchedEffect
        // Each edit changes the effect's key, which cancels this coroutine while it waits and
        // starts a new one, so only the last edit reaches the save. Edits at 0.0 s, 0.4 s and 0.9
        // s produce a single save at about 1.9 s.
        delay(1_000)
        saveReservation(id, editType, booking, reservationError, editDate, editPrice, editDeposit, forms)
    }
    TopBarTitle("")
    // The event counts as archived when archivedAt is set, when its day lies before today, or when
    // it is cancelled (ODPOVEDANO). While the booking is still null, it counts as not archived.
    val b = booking.value; val archivedEv = b != null && (b.archivedAt != null || SL.isoDay(b.eventDate) < SL.isoDay(SL.today()) || b.status == BookingStatus.ODPOVEDANO)
    // The same load as the initial effect, handed to RefreshBox as its suspend refresh action.
    val refresh: suspend () -> Unit = { loadBookingDetail(id, booking, linkedClientEmail, editsLoaded, editType, editDate, editPrice, editDeposit, forms, error, pendingApproval, packages, clientUsers) }
    RefreshBox(refresh) {
        BookingDetailPage(id, nav, reservationPeople, isEmployee, admin, isCustomer, linkedClientEmail, editsLoaded, editType, editDate, editPrice, editDeposit, reservationEdits, reservationError, reservationFormResponse, showDelete, archivedEv, booking, error, clientUsers, deleting, pendingApproval, forms, packages, scope)
    }
    // Confirmation before the event is deleted for good.
    if (showDelete.value) ConfirmDialog(
        "Dokončno izbrišem dogodek? Tega ni mogoče razveljaviti.", confirmLabel = "Dokončno izbriši",
        onConfirm = { bookingDetailRemove(scope, id, nav, deleting, reservationError) }, onDismiss = { showDelete.value = false }, destructive = true,
    )
}

/**
 * The booking detail's content: header with the client's contacts, the reservation awaiting
 * approval, the cancellation, warnings, the admin's reservation card and crew fees, the note and
 * the event questionnaire with its link.
 */
@Composable
internal fun BookingDetailContent(
    bookingId: String,
    nav: Navigator,
    firstNames: List<String>,
    isTeam: Boolean,
    isAdmin: Boolean,
    isCustomer: Boolean,
    linkEmail: MutableState<String>,
    editsLoaded: MutableState<Boolean>,
    editType: MutableState<EventType>,
    editDate: MutableState<LocalDate>,
    editPrice: MutableState<String>,
    editDeposit: MutableState<String>,
    reservationEdits: MutableIntState,
    reservationError: MutableState<String?>,
    eventDetails: FormResponse?,
    confirmDelete: MutableState<Boolean>,
    archived: Boolean,
    booking: MutableState<Booking?>,
    error: MutableState<String?>,
    clientUsers: MutableState<List<ClientDetail.ClientUser>>,
    busy: MutableState<Boolean>,
    pendingApproval: MutableState<PendingReservation?>,
    forms: MutableState<List<FormResponse>>,
    packages: MutableState<List<PackageItem>>,
    scope: CoroutineScope,
) {
    // A fire-and-forget reload in the caller's scope, used when the approval card reports a
    // change.
    val reload = { scope.launch { loadBookingDetail(bookingId, booking, linkEmail, editsLoaded, editType, editDate, editPrice, editDeposit, forms, error, pendingApproval, packages, clientUsers) } }
    error.value?.let { ErrorNote(it) }
    // Until a booking arrives, shows the loading row, but not next to an error note, which is
    // already drawn above.
    val b = booking.value ?: return run { if (error.value == null) LoadingRow() }
    // The type goes into the summary line only when the title lacks it, that is, when no names
    // were found. The chat action needs a team member and a client id.
    Header(
        b, title(b, firstNames), showType = firstNames.isEmpty(), showAction = isTeam && b.client?.id != null,
        actionDisabled = busy.value, onAction = { bookingDetailOpenClientChat(scope, booking, busy, nav, error) },
    )
    // Only the team sees the approval card, in its compact form; any change there reloads the
    // whole detail.
    if (isTeam) pendingApproval.value?.let { ReservationApprovalCard(it, onChange = { reload() }, detailed = false) }
    // Each refund action sends to the cancellation with the action as the path suffix, then
    // reloads everything.
    b.cancellation?.let { c ->
        CancellationCard(c, canManage = isAdmin, isBusy = busy.value) { action ->
            bookingDetailCancellationAction(scope, busy, bookingId, booking, linkEmail, editsLoaded, editType, editDate, editPrice, editDeposit, forms, error, pendingApproval, packages, clientUsers, c.id, action)
        }
    }
    // Archived, past or cancelled events skip the warning banner.
    if (isTeam && !archived) AdminWarningBanner(reservationWarnings(b, packages.value))
    if (isAdmin) {
        // The types offered by the packages plus the current edit type, de-duplicated. This way
        // the selector always contains the value it shows, even when no package covers it.
        val offered = (packages.value.mapNotNull { it.eventType } + editType.value).distinct()
        // Each edit callback stores the value and bumps reservationEdits, so the keyed save effect
        // restarts its one-second wait.
        ReservationCard(
            b, offered,
            editType.value, { editType.value = it; reservationEdits.intValue++ },
            editDate.value, { editDate.value = it; reservationEdits.intValue++ },
            editPrice.value, { editPrice.value = it; reservationEdits.intValue++ },
            editDeposit.value, { editDeposit.value = it; reservationEdits.intValue++ },
            reservationError.value, archived, busy.value,
            onArchive = {
                toggleArchive(archived, scope, bookingId, nav, busy, booking, linkEmail, editsLoaded, editType, editDate, editPrice, editDeposit, forms, error, pendingApproval, packages, clientUsers, reservationError)
            },
            onDelete = { confirmDelete.value = true },
        ) {
            // The card footer lists the client's app accounts by e-mail, falling back to the name,
            // or says the client has no account.
            Text(
                if (clientUsers.value.isEmpty()) "Stranka nima računa v aplikaciji."
                else "Račun stranke: " + clientUsers.value.joinToString(", ") { it.email ?: it.name.orEmpty() },
                style = T.caption, color = AppTheme.mist,
            )
        }
        // Admins get the payouts section, which takes only the booking id and date; other team
        // members see the payouts carried by the booking itself.
        BookingPayoutsSection(b.id, b.eventDate)
    } else if (isTeam) {
        Payouts(b)
    } else if (isCustomer) {
        // Customers see only the price, deposit and balance.
        Box(Modifier.brarovelCard(padding = 0.dp)) { MoneyGrid(b) }
    }
    // A missing or blank note shows nothing.
    b.note?.takeIf { it.isNotBlank() }?.let { note ->
        Column(Modifier.brarovelCard(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Opomba", style = T.caption, color = AppTheme.mist)
            Text(note, style = T.subheadline)
        }
    }
    if (isTeam) {
        SectionTitle("Podatki dogodka")
        // The status badge, the answers button and the link all need an event form response.
        if (eventDetails != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Badge(eventDetails.status.label, eventDetails.status.tone)
                Spacer(Modifier.weight(1f))
                // The admin's inline edits are saved to the server: show the answers it holds now.
                GhostButton("Poglej odgovore", {
                    scope.launch {
                        // Re-fetches so that answers saved inline since loading are shown.
                        // Cancellation is rethrown, and any other failure yields an empty list.
                        val fresh = try { loadForms(bookingId) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
                        // Matches by response id; if the fresh list lacks it, the copy the screen
                        // already holds is opened instead.
                        val now = fresh.firstOrNull { it.id == eventDetails.id } ?: eventDetails
                        nav.push(now.form.title) { FormResponseScreen(now) }
                    }
                }, compact = true)
            }
            BookingDetailLinkContent(eventDetails, isTeam, linkEmail)
        }
        // The admin edits the answers in place; without a questionnaire everyone sees the note.
        if (isAdmin || eventDetails == null) EventDetailsSection(eventDetails)
    }
}

/** Things about the reservation the team should see to: no price, an unpaid deposit, no package. */
private fun reservationWarnings(booking: Booking, packages: List<PackageItem>): List<String> = listOfNotNull(
    "Cena dogodka ni določena.".takeIf { (booking.priceCents ?: 0) <= 0 },
    "Ara še ni plačana.".takeIf { booking.paymentStatus == PaymentStatus.NEPLACANO },
    "Za to vrsto dogodka ni aktivnega paketa.".takeIf {
        // With no packages loaded, this check is skipped. The warning appears only when a package
        // list exists and none of its active packages matches the booking's type.
        packages.isNotEmpty() && packages.none { it.isActive && it.eventType == booking.eventType }
    },
)

@Composable
private fun AdminWarningBanner(warnings: List<String>) {
    // An empty list draws nothing at all, not even the amber box.
    if (warnings.isEmpty()) return
    Column(
        Modifier
            .fillMaxWidth()
            .background(AppTheme.amber.copy(alpha = 0.1f), AppTheme.fieldShape)
            .border(1.dp, AppTheme.amber.copy(alpha = 0.4f), AppTheme.fieldShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        warnings.forEach { Text(it, style = T.subheadline, color = AppTheme.amber) }
    }
}

/** Form responses linked to the booking; team members search all responses, others only their own. */
private suspend fun loadForms(bookingId: String): List<FormResponse> {
    // With no user or no role, no request is made and the list is empty.
    val user = Session.user ?: return emptyList()
    val team = (user.role ?: return emptyList()).isTeam
    // Team members read every response and filter locally; others read only their own.
    val path = if (team) "/forms/responses" else "/forms/mine"
    // A blank body is parsed as "[]", so it yields an empty list instead of a parse error.
    val all = Api.json.decodeFromString<List<FormResponse>>(
        Api.request(path, "GET", null).decodeToString().ifBlank { "[]" },
    )
    // Keeps only responses whose booking id matches; responses without a booking drop out.
    return all.filter { it.booking?.id == bookingId }
}

/**
 * Deletes the booking in the given scope. On success it leaves the screen; on failure it shows the
 * message in the reservation card's error slot.
 */
private fun bookingDetailRemove(
    scope: CoroutineScope,
    bookingId: String,
    nav: Navigator,
    busy: MutableState<Boolean>,
    reservationError: MutableState<String?>,
) {
    scope.launch {
        busy.value = true
        try {
            Api.send("/bookings/$bookingId", method = "DELETE")
            // Reached only when the delete succeeded, so a failed delete keeps the user on the
            // detail.
            nav.pop()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not shown as an error message; the finally block
            // still lowers the busy flag.
            throw e
        } catch (e: Exception) {
            reservationError.value = e.userMessage
        } finally {
            busy.value = false
        }
    }
}

// Event type with the given names, otherwise the client's name.
private fun title(booking: Booking, names: List<String>): String {
    // Names ["X"] give "<type label> · X". With no names, the result is the client's name, or
    // "Dogodek" when there is no client.
    if (names.isNotEmpty()) {
        return "${booking.eventType.label} · ${names.joinToString(" in ")}"
    }
    return booking.client?.name ?: "Dogodek"
}

/**
 * Runs one refund action on a cancellation. path is the action segment the cancellation card
 * passes, "vracilo-znova" or "rocno-vrnjeno"; id is the cancellation's own id, not the booking's.
 */
private fun bookingDetailCancellationAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    bookingId: String,
    booking: MutableState<Booking?>,
    linkEmail: MutableState<String>,
    editsLoaded: MutableState<Boolean>,
    editType: MutableState<EventType>,
    editDate: MutableState<LocalDate>,
    editPrice: MutableState<String>,
    editDeposit: MutableState<String>,
    forms: MutableState<List<FormResponse>>,
    error: MutableState<String?>,
    pendingApproval: MutableState<PendingReservation?>,
    packages: MutableState<List<PackageItem>>,
    clientUsers: MutableState<List<ClientDetail.ClientUser>>,
    id: String,
    path: String,
) {
    scope.launch {
        busy.value = true
        try {
            Api.send("/cancellations/$id/$path")
            // Reloads after the action so the card shows the server's new refund state; errors go
            // to the page-wide error note instead.
            loadBookingDetail(
                bookingId,
                booking,
                linkEmail,
                editsLoaded,
                editType,
                editDate,
                editPrice,
                editDeposit,
                forms,
                error,
                pendingApproval,
                packages,
                clientUsers,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.userMessage
        } finally {
            busy.value = false
        }
    }
}

/**
 * Opens the team chat with this booking's client, asking the server for the chat id first and
 * pushing the chat screen with it.
 */
private fun bookingDetailOpenClientChat(
    scope: CoroutineScope,
    bookingState: MutableState<Booking?>,
    busy: MutableState<Boolean>,
    nav: Navigator,
    error: MutableState<String?>,
) {
    // With no loaded booking or no client id, nothing is launched and busy is untouched.
    val clientId = bookingState.value?.client?.id ?: return
    scope.launch {
        busy.value = true
        try {
            // An empty response body counts as an empty JSON object.
            val data = Api.request("/chat/ekipa/$clientId", "GET", null).decodeToString()
                .let { if (it.isBlank()) JsonObject(emptyMap()) else Api.json.decodeFromString(JsonElement.serializer(), it) }
            // Without an "id" in the response, nothing is pushed and no error is shown; busy is
            // still cleared.
            data.str("id")?.let { chatId ->
                nav.push("Klepet") { BookingClientChat(chatId) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.userMessage
        } finally {
            busy.value = false
        }
    }
}

/**
 * Draws the title, a one-line summary, the client's phone and e-mail links, and an optional pill
 * that runs onAction.
 */
@Composable
private fun Header(
    booking: Booking,
    title: String,
    showType: Boolean,
    showAction: Boolean,
    actionDisabled: Boolean,
    onAction: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, style = T.title2.copy(fontWeight = FontWeight.Bold))
        // Null parts drop out before joining with " · ". With the type hidden, this gives "<long
        // date> · <venue> · od <start time>".
        val summary = listOfNotNull(
            if (showType) booking.eventType.label else null,
            SL.longDate(booking.eventDate),
            booking.venue,
            booking.startTime?.let { "od $it" }
        ).joinToString(" · ")
        Text(summary, color = AppTheme.mist, style = T.subheadline)
        booking.venueAddress?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = AppTheme.mist, style = T.caption)
        }
        // Empty phone or e-mail strings are skipped, the same as null ones.
        booking.client?.let { client ->
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                client.phone?.takeIf { it.isNotEmpty() }?.let { PhoneLink(it) }
                client.email?.takeIf { it.isNotEmpty() }?.let { EmailLink(it) }
            }
        }
        // The pill stays visible while actionDisabled is true but ignores taps.
        if (showAction) {
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clip(CircleShape)
                    .background(AppTheme.accent.copy(alpha = 0.10f), CircleShape)
                    .border(1.dp, AppTheme.accent.copy(alpha = 0.40f), CircleShape)
                    .clickable(enabled = !actionDisabled, onClick = onAction)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.Forum, null, Modifier.size(14.dp), tint = AppTheme.accent)
                Text("Klepet s stranko", color = AppTheme.accent, style = T.caption.copy(fontWeight = FontWeight.Medium))
            }
        }
    }
}

/**
 * A red card for a cancelled booking: when and by whom, the reason with an optional note, the
 * deposit refund and its state. For managers it adds buttons that report the chosen action string
 * through onAction.
 */
@Composable
private fun CancellationCard(
    c: BookingCancellation,
    canManage: Boolean,
    isBusy: Boolean,
    onAction: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.red.copy(alpha = 0.05f), AppTheme.fieldShape)
            .border(1.dp, AppTheme.red.copy(alpha = 0.3f), AppTheme.fieldShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Badge("Preklicano", BadgeTone.Red)
            Text(
                text = SL.dateTime(c.createdAt) + (c.cancelledBy?.let { " · ${it.name}" } ?: ""),
                style = T.caption,
                color = AppTheme.mist,
            )
        }

        Text(buildAnnotatedString {
            withStyle(SpanStyle(color = AppTheme.mist)) { append("Razlog: ") }
            append(c.reasonLabel + (c.note?.let { " — $it" } ?: ""))
        }, style = T.subheadline)

        // Vračilo
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Vračilo are:", style = T.subheadline, color = AppTheme.mist)
            // A refund of zero or less shows "brez" with no badge.
            if (c.refundCents > 0) {
                Text(SL.eur(c.refundCents), style = T.subheadline)
                c.refundLabel?.let { Badge(it, c.refundTone) }
            } else {
                Text("brez", style = T.subheadline)
            }
        }
        c.refundedAt?.let { Text(SL.dateTime(it), style = T.caption, color = AppTheme.mist) }
        c.refundError?.takeIf { it.isNotEmpty() }?.let { Text(it, style = T.caption, color = AppTheme.redText) }

        // A failed refund (NEUSPESNO) can be retried or marked as returned by hand.
        if (canManage && c.refundStatus == "NEUSPESNO") {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostButton("Poskusi vračilo znova", { onAction("vracilo-znova") }, enabled = !isBusy, compact = true)
                GhostButton("Vrnjeno ročno", { onAction("rocno-vrnjeno") }, enabled = !isBusy, compact = true)
            }
        }
        // A manual refund (ROCNO) sends the same "rocno-vrnjeno" action as above, labelled for a
        // bank transfer.
        if (canManage && c.refundStatus == "ROCNO") {
            GhostButton("Označi: vrnjeno z nakazilom", { onAction("rocno-vrnjeno") }, enabled = !isBusy, compact = true)
        }
    }
}

// ── Money grid ──────────────────────────────────────────────────

// Shows nothing when the booking has no price.
@Composable
internal fun MoneyGrid(booking: Booking) {
    // A price of 150000 and a deposit of 50000 cents give a balance of 100000 cents. A missing
    // deposit counts as 0, and a deposit above the price gives a balance of 0, not a negative one.
    val price   = booking.priceCents   ?: return
    val deposit = booking.depositCents ?: 0
    val balance = (price - deposit).coerceAtLeast(0)

    // Min intrinsic height gives the row its tallest cell's height, so the fillMaxHeight dividers
    // span exactly that height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
    ) {
        MoneyCell("Cena",    SL.eur(price),   Modifier.weight(1f))
        Box(
            Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(AppTheme.hairline),
        )
        MoneyCell("Ara",     SL.eur(deposit), Modifier.weight(1f))
        Box(
            Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(AppTheme.hairline),
        )
        MoneyCell("Za doplačilo", SL.eur(balance), Modifier.weight(1f), emphasized = true)
    }
}

/**
 * Shows a label over its value, one line each; an emphasized cell, such as the balance, uses the
 * accent colour.
 */
@Composable
private fun MoneyCell(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
) {
    Column(
        modifier = modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(label, style = T.caption, color = AppTheme.mist, maxLines = 1)
        Text(
            value,
            style = T.subheadline
                .copy(fontWeight = FontWeight.SemiBold),
            color = if (emphasized) AppTheme.accent else Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Crew payouts of a booking: one row per payout with the amount and what is still owed. */
@Composable
fun Payouts(booking: Booking) {
    // A null or empty payout list draws nothing.
    val payouts = booking.payouts ?: emptyList()
    if (payouts.isEmpty()) return
    Column(
        modifier = Modifier.brarovelCard(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Honorarji ekipe", color = AppTheme.mist, style = T.caption)
        for (p in payouts) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(p.user.name, style = T.subheadline, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                // Tabular figures keep the amounts the same width from row to row.
                Text(SL.eur(p.amountCents), style = T.subheadline.copy(fontFeatureSettings = "tnum"))
                // Fully paid shows "izplačano", and partly paid shows what remains: 20000 with
                // 5000 paid shows 15000 cents. With nothing paid, no status is shown.
                if (p.paidCents >= p.amountCents) {
                    Text("izplačano", style = T.caption, color = AppTheme.mist)
                } else if (p.paidCents > 0) {
                    Text("ostane ${SL.eur(p.amountCents - p.paidCents)}", style = T.caption, color = AppTheme.mist)
                }
            }
        }
    }
}

/**
 * The admin card: money summary, editors for type, date, price and deposit, the save error,
 * archive and delete buttons, and a footer supplied by the caller below a hairline. The card holds
 * no state of its own; every change goes out through the on* callbacks.
 */
@Composable
internal fun ReservationCard(
    booking: Booking,
    offeredTypes: List<EventType>,
    editType: EventType,
    onType: (EventType) -> Unit,
    editDate: LocalDate,
    onDate: (LocalDate) -> Unit,
    editPrice: String,
    onPrice: (String) -> Unit,
    editDeposit: String,
    onDeposit: (String) -> Unit,
    error: String?,
    isArchived: Boolean,
    isBusy: Boolean,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) = androidx.compose.foundation.layout.Column(
    modifier = Modifier.brarovelCard(padding = 16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
) {
    Text("Rezervacija", style = T.title3)

    // Money summary; shown only when the booking has a price.
    if (booking.priceCents != null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.night, AppTheme.fieldShape)
                .border(1.dp, AppTheme.hairline, AppTheme.fieldShape),
        ) {
            MoneyGrid(booking)
        }
    }

    LabeledField("Vrsta dogodka") {
        SelectField(editType, offeredTypes, { it.label }, onType)
    }
    LabeledField("Datum") {
        // A cleared date (null) is ignored; only a picked date reaches onDate.
        DateField(editDate, { it?.let(onDate) })
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both amounts stay as raw text here; they are turned into cents only when the
            // reservation is saved.
            Box(Modifier.weight(1f)) { LabeledField("Cena (€)") { BrarovelTextField(editPrice, onPrice, keyboardType = KeyboardType.Decimal) } }
            Box(Modifier.weight(1f)) { LabeledField("Ara (€)") { BrarovelTextField(editDeposit, onDeposit, keyboardType = KeyboardType.Decimal) } }
        }
        Text(
            "Če je bila ara plačana, vnesi znesek plačane are.",
            style = T.caption,
            color = AppTheme.mist.copy(alpha = 0.8f),
        )
    }

    if (error != null) ErrorNote(error)

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // A cancelled booking offers no archive or restore button.
        if (booking.status != BookingStatus.ODPOVEDANO) {
            GhostButton(
                if (isArchived) "Vrni iz arhiva" else "V arhiv", onArchive,
                enabled = !isBusy, compact = true,
            )
        }
        // Permanent deletion is offered only for archived bookings, and onDelete here only asks
        // for confirmation.
        if (isArchived) {
            GhostButton(
                "Dokončno izbriši", onDelete,
                enabled = !isBusy, compact = true, destructive = true,
            )
        }
    }

    androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Hairline()
        content()
    }
}

/** Lower-cased, distinct e-mail addresses parsed from a comma/semicolon/
 *  space/newline/tab separated string. */
private fun splitEmails(value: String): List<String> =
    value.split(',', ';', ' ', '\n', '\t')
        .map { it.trim().lowercase() }
        .filter { it.isNotEmpty() }
        .distinct()

// LinkContent shows the shareable questionnaire link, a copy and share action,
// and the e-mail sending form with its list of sends.

// ── Survey link ─────────────────────────────────────────

@Composable
internal fun LinkContent(responseId: String, responseSlug: String, linkTo: String, onLinkToChange: (String) -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The public questionnaire address, built from the brand's web URL and the response slug;
    // copying and sharing both use it.
    val url = "${Brand.webURL}/vprasalnik/$responseSlug"
    var copied by remember { mutableStateOf(false) }
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val sendErrorState = remember { mutableStateOf<String?>(null) }
    val sendError by sendErrorState
    val sendsState = remember { mutableStateOf<List<LinkSend>>(emptyList()) }
    val sends by sendsState

    // Loads the send history, again whenever the response id changes.
    LaunchedEffect(responseId) { loadSends(responseId, sendsState) }
    // Resets the "copied" label after a short while.
    LaunchedEffect(copied) { if (copied) { delay(2500); copied = false } }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // While copied is true, the label reads "Povezava kopirana". Tapping again in that
            // time does not change the effect's key, so the reset timer is not restarted.
            PrimaryButton(
                text = if (copied) "Povezava kopirana" else "Kopiraj povezavo",
                onClick = { clipboard.setText(AnnotatedString(url)); copied = true },
                modifier = Modifier.weight(1f), icon = Icons.Outlined.Link,
            )
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .border(1.dp, AppTheme.ghostBorder, CircleShape)
                    .clickable {
                        // A plain-text share intent carrying the link, shown through the system
                        // chooser.
                        val intent = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, url)
                        context.startActivity(Intent.createChooser(intent, "Deli povezavo"))
                    }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Share, "Deli povezavo", modifier = Modifier.size(16.dp), tint = Color.White)
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BrarovelTextField(
                value = linkTo,
                onValueChange = onLinkToChange,
                modifier = Modifier.weight(1f),
                placeholder = "E-naslovi, ločeni z vejico",
                keyboardType = KeyboardType.Email,
                capitalization = KeyboardCapitalization.None,
                imeAction = ImeAction.Send,
                onImeAction = { scope.linkContentSend(responseId, linkTo, sendingState, sendErrorState, sendsState) },
            )
            // Enabled only while idle and with non-blank input. The keyboard's send action calls
            // the same helper, which repeats its own checks.
            GhostButton(
                text = if (sending) "Pošiljam…" else "Pošlji",
                enabled = !sending && linkTo.trim().isNotEmpty(),
                onClick = { scope.linkContentSend(responseId, linkTo, sendingState, sendErrorState, sendsState) },
            )
        }
        // A single line serves both outcomes, since the success note and the error message share
        // this state.
        sendError?.let {
            Text(it, style = T.caption, color = AppTheme.mist)
        }

        if (sends.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                sends.forEach { SendLine(it) }
            }
        }
    }
}

/**
 * Any failure leaves an empty history, and a blank body also means no sends.
 */
private suspend fun loadSends(responseId: String, sends: MutableState<List<LinkSend>>) {
    sends.value = runCatching {
        val data = Api.request("/forms/responses/$responseId/poslano", "GET", null).decodeToString()
        if (data.isBlank()) emptyList() else Api.json.decodeFromString(ListSerializer(LinkSend.serializer()), data)
    }.getOrDefault(emptyList())
}

/**
 * Validates and posts the addresses, then reports the outcome in note and refreshes the history.
 * busy stops a second send while one is running.
 */
private fun CoroutineScope.linkContentSend(
    responseId: String,
    emails: String,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    sends: MutableState<List<LinkSend>>,
) {
    // Splitting also lower-cases and de-duplicates, so two spellings of one address that differ
    // only in case become a single entry.
    val parts = splitEmails(emails)
    // With nothing to send, or a send already running, returns without any message.
    if (parts.isEmpty() || busy.value) return
    // A loose check: the first address lacking "@" or "." is named in the note, and nothing is
    // sent.
    parts.firstOrNull { !it.contains("@") || !it.contains(".") }?.let {
        note.value = "Neveljaven e-naslov: $it"
        return
    }
    launch {
        busy.value = true
        note.value = null
        try {
            Api.send("/forms/responses/$responseId/poslji", "POST", body("emails" to parts))
            note.value = "Poslano na ${parts.joinToString(", ")}."
            // The history is re-read only after a successful post.
            loadSends(responseId, sends)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            note.value = e.userMessage
        } finally {
            busy.value = false
        }
    }
}

/**
 * Does the same as the copy button's own handler: puts the link on the clipboard and raises the
 * copied flag.
 */
private fun copyLink(clipboard: ClipboardManager, link: String, copied: MutableState<Boolean>) {
    clipboard.setText(AnnotatedString(link))
    copied.value = true
}

@Composable
private fun SendLine(s: LinkSend) {
    Text(
        text = buildAnnotatedString {
            append("Poslano na ")
            withStyle(SpanStyle(color = Color.White.copy(alpha = 0.85f))) { append(s.to) }
            // The sender is appended only when present. stateNote follows directly after, in red
            // when the send failed.
            append(" · ${SL.dateTime(s.at)}${s.by?.let { " · $it" } ?: ""}")
            withStyle(SpanStyle(color = if (s.failed) AppTheme.redText else AppTheme.mist)) {
                append(s.stateNote)
            }
        },
        color = AppTheme.mist,
        style = T.caption,
    )
}

/**
 * Without a response or its public access token, there is nothing to fill, so a placeholder text
 * is shown. Otherwise the fill screen is embedded inline with that token.
 */
@Composable
fun EventDetailsSection(response: FormResponse?) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        val publicToken = response?.accessToken
        if (response == null || publicToken == null) {
            Text(
                text = "Podatki dogodka še niso pripravljeni.",
                color = AppTheme.mist,
                style = T.subheadline,
            )
        } else {
            // Keyed by form id so the fill screen is recreated when the form changes.
            key(response.form.id) {
                FormFillScreen(
                    token = publicToken,
                    inline = true,
                )
            }
        }
    }
}

/**
 * A read-only view of a response: the status badge, the submission date when present, then each
 * field in form order.
 */
@Composable
fun FormResponseScreen(response: FormResponse) {
    PageScroll(spacing = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Badge(response.status.label, response.status.tone)
            response.submittedAt?.let {
                Text("Oddano ${SL.date(it)}", style = T.caption, color = AppTheme.mist)
            }
        }
        // A "section" field becomes a heading and a "divider" a rule. Every other type becomes a
        // card with the label and the answer's display text, or "—" when there is no answer.
        for (field in response.form.fields) {
            when (field.type) {
                "section" -> Eyebrow(field.label ?: "", Modifier.padding(top = 8.dp))
                "divider" -> Hairline()
                else -> Column(Modifier.brarovelCard(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(field.label ?: "", style = T.caption, color = AppTheme.mist)
                    Text(response.answers[field.id]?.display ?: "—", style = T.subheadline)
                }
            }
        }
    }
}

// - Helpers
private fun euros(cents: Int?): String {
    // Formats cents as euros for the text fields; null becomes an empty field.
    if (cents == null) return ""
    // Whole euros drop the decimals: 150000 gives "1500".
    if (cents % 100 == 0) return (cents / 100).toString()
    // Locale.ROOT keeps the dot as the decimal mark whatever the device locale: 12345 gives
    // "123.45", which cents() reads back as 12345.
    return String.format(Locale.ROOT, "%.2f", cents / 100.0)
}

// Parses an amount in euros; with a comma present, dots are thousand separators and the comma is the decimal mark.
internal fun cents(text: String): Int {
    // Spaces are removed first, so "1 200" becomes "1200".
    val t = text.trim().replace(" ", "")
    // "1.234,50" has a comma, so its dots go and the comma becomes the point, giving "1234.50".
    // Without a comma, a dot is the decimal mark, as in "12.5".
    val norm = if (t.contains(",")) t.replace(".", "").replace(",", ".") else t
    // Blank or unparseable text counts as 0. The rest is rounded to whole cents, so "1234.50"
    // gives 123450 and "12.5" gives 1250.
    return ((norm.toDoubleOrNull() ?: 0.0) * 100).roundToInt()
}

/**
 * Loads the booking with its forms, and for the team the reservation awaiting approval; for admins
 * also the packages and the client's accounts. Results go to the state holders passed in.
 */
internal suspend fun BookingDetailLoad(
    bookingId: String,
    bookingState: MutableState<Booking?>,
    emailState: MutableState<String>,
    loadedState: MutableState<Boolean>,
    eventTypeState: MutableState<EventType>,
    dateState: MutableState<LocalDate>,
    priceState: MutableState<String>,
    depositState: MutableState<String>,
    formsState: MutableState<List<FormResponse>>,
    errorState: MutableState<String?>,
    reservationState: MutableState<PendingReservation?>,
    packagesState: MutableState<List<PackageItem>>,
    usersState: MutableState<List<ClientDetail.ClientUser>>,
) {
        // A failure after the booking itself has loaded leaves that booking in place and puts the
        // message into errorState.
        try {
            val b = Api.request<Booking>("/bookings/$bookingId")
            bookingState.value = b
            val client = b.client
            val email = client?.email
            // The e-mail is prefilled only while the field is empty, so text the user has typed is
            // not replaced on a reload.
            if (emailState.value.isEmpty() && !email.isNullOrEmpty()) {
                emailState.value = email
            }
            // The edit fields are seeded only once. Later loads, such as refreshes, leave the
            // admin's unsaved input alone.
            if (!loadedState.value) {
                eventTypeState.value = b.eventType
                dateState.value = SL.day(b.eventDate)
                priceState.value = euros(b.priceCents)
                depositState.value = euros(b.depositCents)
                loadedState.value = true
            }
            // The error is cleared only after both the booking and its forms have loaded.
            formsState.value = loadForms(bookingId)
            errorState.value = null
            if (Session.isTeam) {
                // Keeps the pending reservation whose booking matches; it is null when none does.
                reservationState.value = PendingReservation.load()
                    ?.find { it.booking?.id == bookingId }
            }
            if (Session.isAdmin) {
                // Packages and the client's users are fetched on their own so a
                // failed packages fetch does not block the client users.
                if (packagesState.value.isEmpty()) {
                    // Fetched only while the list is empty, so a refresh does not repeat the
                    // request. A failure leaves the list empty, which also turns off the package
                    // warning.
                    packagesState.value = runCatching { Api.request<List<PackageItem>>("/packages") }
                        .getOrDefault(emptyList())
                }
                // Without a client id, the function returns here and keeps the previous users
                // list; the loads above have already been stored.
                val clientId = bookingState.value?.client?.id ?: return
                usersState.value = runCatching {
                    Api.request<si.brarovel.app.core.models.ClientDetail>("/clients/$clientId")
                }.getOrNull()?.users ?: emptyList()
            }
        } catch (e: CancellationException) {
            // Cancellation is not an error; let it propagate.
            throw e
        } catch (e: Exception) {
            errorState.value = e.userMessage
        }
}

// Saving a reservation's edited fields and toggling a booking's archived state.

private suspend fun saveReservation(id: String, editType: MutableState<EventType>, booking: MutableState<Booking?>, reservationError: MutableState<String?>, editDate: MutableState<LocalDate>, editPrice: MutableState<String>, editDeposit: MutableState<String>, forms: MutableState<List<FormResponse>>) {
    // Computed before the save because the booking is replaced below; a null booking also
    // counts as a changed type.
    val typeChanged = editType.value != booking.value?.eventType
    // Clears the previous save error before trying again.
    reservationError.value = null
    try {
        // The amounts go through cents(), so blank or unparseable text is sent as 0.
        val payload = body(
            "eventType" to editType.value,
            "eventDate" to SL.isoDay(editDate.value), "priceCents" to cents(editPrice.value), "depositCents" to cents(editDeposit.value)
        )
        Api.send("/bookings/$id", "PATCH", payload)
        // Re-fetch the full booking; a blank response decodes as an empty object.
        val fresh = Api.request("/bookings/$id", "GET", null)
        booking.value = Api.json.decodeFromString(Booking.serializer(), fresh.decodeToString().ifBlank { "{}" })
        // Forms are re-fetched only when the event type changed. A failed save keeps the old
        // booking and shows the message in the reservation card.
        if (typeChanged) forms.value = loadForms(id)
    } catch (e: CancellationException) { throw e } catch (e: Exception) { reservationError.value = e.userMessage }
}

/**
 * Archives or restores the booking depending on wasArchived, with busy raised for the whole
 * request.
 */
fun toggleArchive(wasArchived: Boolean, scope: CoroutineScope, id: String, navigator: Navigator, busy: MutableState<Boolean>, booking: MutableState<Booking?>, linkEmail: MutableState<String>, editsLoaded: MutableState<Boolean>, editType: MutableState<EventType>, editDate: MutableState<LocalDate>, editPrice: MutableState<String>, editDeposit: MutableState<String>, forms: MutableState<List<FormResponse>>, error: MutableState<String?>, pendingApproval: MutableState<PendingReservation?>, packages: MutableState<List<PackageItem>>, clientUsers: MutableState<List<ClientDetail.ClientUser>>, reservationError: MutableState<String?>) {
    scope.launch { busy.value = true
        try {
            Api.send("/bookings/$id/archive", "PATCH", body("archived" to !wasArchived))
            // Archiving leaves the screen; restoring stays on it and reloads, so the card shows
            // the booking as active again.
            if (!wasArchived) navigator.pop() else loadBookingDetail(id, booking, linkEmail, editsLoaded, editType, editDate, editPrice, editDeposit, forms, error, pendingApproval, packages, clientUsers)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { reservationError.value = e.userMessage } finally { busy.value = false }
    }
}
