package si.brarovel.app.features.dogodki

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.delay
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.models.AnswerValue
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.BookingStatus
import si.brarovel.app.core.models.ClientDetail
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.models.UserRole
import si.brarovel.app.core.ui.ConfirmDialog
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.SmallerText
import si.brarovel.app.core.ui.TopBarTitle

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
    // With no signed-in user, both admin and isCustomer are false.
    val prof = Session.user;
    val admin = prof?.role == UserRole.ADMIN
    val isCustomer = prof?.role == UserRole.CUSTOMER
    val isEmployee = Session.isTeam
    val booking = remember { mutableStateOf<Booking?>(null) }; val forms = remember { mutableStateOf<List<FormResponse>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // The edit fields use rememberSaveable so they survive recreation. Booking, forms and packages
    // are plain remember and are fetched again by the load below.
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
    val showDelete = remember { mutableStateOf(false) }; val deleting = remember { mutableStateOf(false) }
    val clientUsers = remember { mutableStateOf<List<ClientDetail.ClientUser>>(emptyList()) }
    val pendingApproval = remember { mutableStateOf<PendingReservation?>(null) }

    // Event form response; its full-name answers give the people named on the booking.
    val reservationFormResponse = forms.value.firstOrNull { r ->
        r.form.slug?.startsWith("podatki-dogodka") == true
    }
    // Without an event form response there are no questions, and therefore no named people.
    val reservationQuestions = reservationFormResponse?.form?.fields.orEmpty()
    val fullNameQuestions = reservationQuestions.filter { it.type == "fullname" }
    // Each full-name question gives at most one person: the first entry of its text-list answer,
    // trimmed. Missing, blank or non-text-list answers are dropped, so ["  Ana  ", "Novak"] yields
    // "Ana".
    val reservationPeople = fullNameQuestions.mapNotNull { q ->
        val profileName = reservationFormResponse?.answers
            ?.get(q.id)
            ?.let { (it as? AnswerValue.TextList)?.value?.firstOrNull()?.trim()?.takeIf { n -> n.isNotEmpty() } }
        profileName
    }
    // Keyed on id, so opening another booking cancels the running load and starts a new one.
    LaunchedEffect(id) { loadBookingDetail(id, booking, linkedClientEmail, editsLoaded, editType, editDate, editPrice, editDeposit, forms, error, pendingApproval, packages, clientUsers) }
    // Saves the edited event fields one second after the last edit.
    LaunchedEffect(reservationEdits.intValue) {
        // This effect also runs on first composition with the counter at 0, and this check keeps
        // opening the screen from triggering a save.
        if (reservationEdits.intValue == 0) return@LaunchedEffect
        // A new edit changes the effect's key, which cancels the pending delay and starts it
        // again, so only the last edit in a burst is saved. For example, edits at 0.0 s and 0.6 s
        // give a single save at 1.6 s.
        delay(1_000)
        saveReservation(id, editType, booking, reservationError, editDate, editPrice, editDeposit, forms)
    }
    TopBarTitle("")
    // A booking counts as archived if it has an archive time, if its event day is before today, or
    // if it is cancelled (ODPOVEDANO). An event dated today is not yet past. While the booking is
    // null this is false.
    val b = booking.value; val archivedEv = b != null && (b.archivedAt != null || SL.isoDay(b.eventDate) < SL.isoDay(SL.today()) || b.status == BookingStatus.ODPOVEDANO)
    // This is the same load as the initial one. The pull-to-refresh box and the archive card both
    // use it to reload.
    val refresh: suspend () -> Unit = { loadBookingDetail(id, booking, linkedClientEmail, editsLoaded, editType, editDate, editPrice, editDeposit, forms, error, pendingApproval, packages, clientUsers) }
    RefreshBox(refresh) {
        val reservationId = booking.value?.id
        val isArchived = archivedEv
        DetailSurface(isEmployee) {
            // Only a loaded booking has an id, so b is non-null past this point even though it is
            // typed nullable.
            if (reservationId == null) FormLoadingSkeleton()
            else {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    val primaryHeader = PaddingValues(20.dp)
                    val infoHeader = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                    val sectionContent = PaddingValues(16.dp)
                    val rowSpacing = 8.dp

                    if (isEmployee) {
                        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            Card(Modifier.fillMaxWidth()) {
                                BookingHeaderSection(b, reservationPeople, isEmployee, nav, primaryHeader, rowSpacing)
                            }
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // Team members always get one centred column at 55% of the width,
                                // whatever the screen width.
                                Column(Modifier.fillMaxWidth(0.55f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                    Card(Modifier.fillMaxWidth()) {
                                        // Customer details and the linked client account.
                                        BookingCustomerSection(b, linkedClientEmail, isEmployee, scope, rowSpacing)
                                    }
                                    Card(Modifier.fillMaxWidth()) {
                                        // Answers from the event form.
                                        BookingYourEventSection(reservationQuestions, reservationFormResponse?.answers.orEmpty(), infoHeader, sectionContent)
                                    }
                                    // Admin reservation card.
                                    bookingAdminReservationCard.composeAdminCard(admin, bookingAdminReservationCard.reservationCtx(b, isArchived), AdminCardChrome.DASHBOARD, scope, error) { }
                                    // Archive card, admins only.
                                    if (b != null && admin) bookingAdminArchiveCard.composeAdminCard(admin, bookingAdminArchiveCard.archiveCtx(b, { nav.push(it) }, refresh), AdminCardChrome.DASHBOARD, scope, error) { }
                                    Card(Modifier.fillMaxWidth()) { YourReservationNoteCard(b, isEmployee) }
                                    // Warnings about the reservation and its packages.
                                    if (b != null && !isArchived) AdminWarningBanner(reservationWarnings(b, packages.value))
                                }
                            }
                        }
                    } else {
                        BoxWithConstraints(Modifier.fillMaxWidth()) {
                            // Cards are paired only when at least 640 dp is available. Below that
                            // the gap is 0 and each row holds its cards at full width.
                            val pair = maxWidth >= 640.dp
                            val gap = if (pair) 16.dp else 0.dp
                            val half = if (pair) (maxWidth - gap) / 2 else maxWidth
                            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                // The header card takes the full width.
                                Card(Modifier.fillMaxWidth()) {
                                    BookingHeaderSection(b, reservationPeople, isEmployee, nav, primaryHeader, rowSpacing)
                                }
                                // On wide screens the other cards sit in pairs of equal height.
                                val pairCards = if (pair) Modifier.height(IntrinsicSize.Max) else Modifier.fillMaxWidth()
                                // Inside a row sized with IntrinsicSize.Max, fillMaxHeight
                                // stretches each tile to the tallest card. On narrow screens tiles
                                // only fill the width.
                                val tile = if (pair) Modifier.fillMaxHeight() else Modifier.fillMaxWidth()
                                Row(pairCards, horizontalArrangement = Arrangement.spacedBy(gap)) {
                                    // Customers are never admins, so the event card is absent and
                                    // the customer card can take the whole row.
                                    Card(if (isCustomer) Modifier.fillMaxWidth() else tile) {
                                        // Customer details and the linked client account.
                                        BookingCustomerSection(b, linkedClientEmail, isEmployee, scope, rowSpacing)
                                    }
                                    // Event form answers are shown to admins only.
                                    if (admin) Card(tile) {
                                        BookingYourEventSection(reservationQuestions, reservationFormResponse?.answers.orEmpty(), primaryHeader, sectionContent)
                                    }
                                }
                                Row(pairCards, horizontalArrangement = Arrangement.spacedBy(gap)) {
                                    // Admin reservation card next to the reservation note.
                                    bookingAdminReservationCard.composeAdminCard(admin, bookingAdminReservationCard.reservationCtx(b, isArchived), AdminCardChrome.DASHBOARD, scope, error) { m -> m(tile) }
                                    Card(tile) { YourReservationNoteCard(b, isEmployee) }
                                }
                                // For non-admins this row stays empty.
                                Row(pairCards, horizontalArrangement = Arrangement.spacedBy(gap)) {
                                    // Archive card, admins only.
                                    if (b != null && admin) bookingAdminArchiveCard.composeAdminCard(admin, bookingAdminArchiveCard.archiveCtx(b, { nav.push(it) }, refresh), AdminCardChrome.DASHBOARD, scope, error) { m -> m(tile) }
                                }
                                // Warnings about the reservation and its packages.
                                if (b != null && admin && !isArchived) AdminWarningBanner(reservationWarnings(b, packages.value))
                            }
                        }
                    }
                }
            }
        }
    }
    // Confirmation before the event is deleted for good.
    if (showDelete.value) ConfirmDialog(
        "Dokončno izbrišem dogodek? Tega ni mogoče razveljaviti.", confirmLabel = "Dokončno izbriši",
        onConfirm = { deleteReservation(scope, id, nav, deleting, reservationError) }, onDismiss = { showDelete.value = false }, destructive = true,
    )
}
