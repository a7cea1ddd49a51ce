package si.brarovel.app.features.dogodki

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.ClientDetail
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.SL

// Saving a reservation's edited fields and toggling a booking's archived state.

private suspend fun saveReservation(id: String, editType: MutableState<EventType>, booking: MutableState<Booking?>, reservationError: MutableState<String?>, editDate: MutableState<LocalDate>, editPrice: MutableState<String>, editDeposit: MutableState<String>, forms: MutableState<List<FormResponse>>) {
    // Computed before the save because setBooking below replaces the booking; a null booking also
    // counts as a changed type.
    val typeChanged = readEventType(editType) != readBooking(booking)?.eventType
    // Clears any earlier error before retrying.
    setError(reservationError, null)
    // CancellationException is rethrown so cancellation is never shown as a reservation error.
    try {
        val payload = body(
            "eventType" to readEventType(editType),
            "eventDate" to SL.isoDay(readEditDate(editDate)), "priceCents" to cents(readEditPrice(editPrice)), "depositCents" to cents(readEditDeposit(editDeposit))
        )
        Api.send("/bookings/$id", "PATCH", payload)
        // Re-fetch the full booking; a blank response decodes as an empty object.
        val fresh = Api.request("/bookings/$id", "GET", null)
        setBooking(booking, Api.json.decodeFromString(Booking.Companion.serializer(), fresh.decodeToString().ifBlank { "{}" }))
        // Forms are reloaded only when the saved type differed from the booking's type before the
        // save.
        if (typeChanged) setForms(forms, loadForms(id))
    } catch (e: CancellationException) { throw e } catch (e: Exception) { setError(reservationError, e.userMessage) }
}

fun toggleArchive(wasArchived: Boolean, scope: CoroutineScope, id: String, navigator: Navigator, busy: MutableState<Boolean>, booking: MutableState<Booking?>, linkEmail: MutableState<String>, editsLoaded: MutableState<Boolean>, editType: MutableState<EventType>, editDate: MutableState<LocalDate>, editPrice: MutableState<String>, editDeposit: MutableState<String>, forms: MutableState<List<FormResponse>>, error: MutableState<String?>, pendingApproval: MutableState<PendingReservation?>, packages: MutableState<List<PackageItem>>, clientUsers: MutableState<List<ClientDetail.ClientUser>>, reservationError: MutableState<String?>) {
    // The finally block clears busy after success, failure and cancellation alike.
    scope.launch { setBusy(busy, true)
        try {
            // The sent flag is the negation of wasArchived, so a stale wasArchived sends the wrong
            // state.
            Api.send("/bookings/$id/archive", "PATCH", body("archived" to !wasArchived))
            // Archiving leaves the screen; unarchiving stays and reloads the booking and its
            // related state.
            if (!wasArchived) navigator.pop() else load(id, booking, linkEmail, editsLoaded, editType, editDate, editPrice, editDeposit, forms, error, pendingApproval, packages, clientUsers)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { setError(reservationError, e.userMessage) } finally { setBusy(busy, false) }
    }
}
