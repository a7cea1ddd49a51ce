/*
 * Suspending wrapper that forwards a booking id and every state holder of the booking detail
 * screen to BookingDetailLoad without reading or changing them.
 */
package si.brarovel.app.features.dogodki

import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.PackageItem

/**
 * Being suspend, this can only be called from a coroutine or another suspend function. The holders
 * are passed by reference, so any value written into them further down is the one the caller
 * reads.
 */
internal suspend fun loadBookingDetail(
    bookingId: String,
    booking: androidx.compose.runtime.MutableState<Booking?>,
    linkEmail: androidx.compose.runtime.MutableState<String>,
    editsLoaded: androidx.compose.runtime.MutableState<Boolean>,
    editType: androidx.compose.runtime.MutableState<EventType>,
    editDate: androidx.compose.runtime.MutableState<java.time.LocalDate>,
    editPrice: androidx.compose.runtime.MutableState<String>,
    editDeposit: androidx.compose.runtime.MutableState<String>,
    forms: androidx.compose.runtime.MutableState<List<FormResponse>>,
    error: androidx.compose.runtime.MutableState<String?>,
    pendingApproval: androidx.compose.runtime.MutableState<PendingReservation?>,
    packages: androidx.compose.runtime.MutableState<List<PackageItem>>,
    clientUsers: androidx.compose.runtime.MutableState<List<si.brarovel.app.core.models.ClientDetail.ClientUser>>
) {
    // Arguments are positional, and editPrice and editDeposit share a type, so swapping them would
    // still compile.
    BookingDetailLoad(bookingId, booking, linkEmail, editsLoaded, editType, editDate, editPrice, editDeposit, forms, error, pendingApproval, packages, clientUsers)
}
