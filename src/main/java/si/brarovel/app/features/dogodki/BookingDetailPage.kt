/*
 * Lays out the booking detail screen as a scrolling page and forwards every value to
 * BookingDetailContent unchanged. The caller creates and owns the MutableState holders, the
 * coroutine scope and the navigator. This function passes the same references through, so reads
 * and writes inside the content act on the caller's state.
 */
package si.brarovel.app.features.dogodki

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.PageScroll

/**
 * isTeam, isAdmin, isCustomer and archived arrive as plain values, so they change only when the
 * caller recomposes this page with new arguments.
 */
@Composable
internal fun BookingDetailPage(
    bookingId: String,
    nav: Navigator,
    firstNames: List<String>,
    isTeam: Boolean,
    isAdmin: Boolean,
    isCustomer: Boolean,
    linkEmail: androidx.compose.runtime.MutableState<String>,
    editsLoaded: androidx.compose.runtime.MutableState<Boolean>,
    editType: androidx.compose.runtime.MutableState<EventType>,
    editDate: androidx.compose.runtime.MutableState<java.time.LocalDate>,
    editPrice: androidx.compose.runtime.MutableState<String>,
    editDeposit: androidx.compose.runtime.MutableState<String>,
    reservationEdits: androidx.compose.runtime.MutableIntState,
    reservationError: androidx.compose.runtime.MutableState<String?>,
    eventDetails: FormResponse?,
    confirmDelete: androidx.compose.runtime.MutableState<Boolean>,
    archived: Boolean,
    booking: androidx.compose.runtime.MutableState<Booking?>,
    error: androidx.compose.runtime.MutableState<String?>,
    clientUsers: androidx.compose.runtime.MutableState<List<si.brarovel.app.core.models.ClientDetail.ClientUser>>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    pendingApproval: androidx.compose.runtime.MutableState<PendingReservation?>,
    forms: androidx.compose.runtime.MutableState<List<FormResponse>>,
    packages: androidx.compose.runtime.MutableState<List<PackageItem>>,
    scope: kotlinx.coroutines.CoroutineScope
) {
    // The 24 dp top padding is the only layout choice made here.
    PageScroll(topPadding = 24.dp) {
        // Arguments are positional, and several neighbours share a type, such as isTeam, isAdmin
        // and isCustomer, so their order must match BookingDetailContent exactly.
        BookingDetailContent(bookingId, nav, firstNames, isTeam, isAdmin, isCustomer, linkEmail, editsLoaded, editType, editDate, editPrice, editDeposit, reservationEdits, reservationError, eventDetails, confirmDelete, archived, booking, error, clientUsers, busy, pendingApproval, forms, packages, scope)
    }
}
