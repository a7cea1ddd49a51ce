package si.brarovel.app.features.dogodki

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.str
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.ClientDetail
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.ui.Navigator

private fun bookingDetailRemove(
    scope: CoroutineScope,
    bookingId: String,
    nav: Navigator,
    busy: MutableState<Boolean>,
    reservationError: MutableState<String?>,
) {
    scope.launch {
        bookingDetailSetBusy(busy, true)
        try {
            Api.send("/bookings/$bookingId", method = "DELETE")
            // The screen is closed only after the delete succeeds. On failure it stays open with
            // the message in reservationError.
            nav.pop()
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being caught by the general handler
            // below and shown as a reservation error.
            throw e
        } catch (e: Exception) {
            bookingDetailSetReservationError(reservationError, e.userMessage)
        } finally {
            // Busy is cleared on success, failure and cancellation alike.
            bookingDetailSetBusy(busy, false)
        }
    }
}

// Event type with the given names, otherwise the client's name.
private fun title(booking: Booking, names: List<String>): String {
    if (names.isNotEmpty()) {
        // With names ["Ana", "Marko"] this gives "<label> · Ana in Marko".
        return "${booking.eventType.label} · ${names.joinToString(" in ")}"
    }
    // Without names or a client, a fixed fallback title is used.
    return booking.client?.name ?: "Dogodek"
}

private fun bookingDetailCancellationAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    bookingId: String,
    booking: MutableState<Booking?>,
    linkEmail: MutableState<String>,
    editsLoaded: MutableState<Boolean>,
    editType: MutableState<EventType>,
    editDate: MutableState<LocalDate?>,
    editPrice: MutableState<String>,
    editDeposit: MutableState<String>,
    forms: MutableState<List<FormResponse>?>,
    error: MutableState<String?>,
    pendingApproval: MutableState<PendingReservation?>,
    packages: MutableState<List<PackageItem>?>,
    clientUsers: MutableState<List<ClientDetail.ClientUser>?>,
    id: String,
    path: String,
) {
    scope.launch {
        bookingDetailSetBusy(busy, true)
        try {
            Api.send("/cancellations/$id/$path")
            // The booking is reloaded after the action so the edit fields, forms and lists show
            // the server's state. A failed reload also ends in error.
            bookingDetailLoad(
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
            bookingDetailSetError(error, e.userMessage)
        } finally {
            bookingDetailSetBusy(busy, false)
        }
    }
}

private fun bookingDetailOpenClientChat(
    scope: CoroutineScope,
    bookingState: MutableState<Booking?>,
    busy: MutableState<Boolean>,
    nav: Navigator,
    error: MutableState<String?>,
) {
    // With no loaded booking or client, nothing happens and busy is left untouched.
    val clientId = bookingState.value?.client?.id ?: return
    scope.launch {
        bookingDetailSetBusy(busy, true)
        try {
            // An empty response body counts as an empty JSON object.
            val data = Api.request("/chat/ekipa/$clientId", "GET", null).decodeToString()
                .let { if (it.isBlank()) JsonObject(emptyMap()) else Api.json.decodeFromString(JsonElement.serializer(), it) }
            // A response without "id" silently opens nothing.
            data.str("id")?.let { chatId ->
                nav.push("Klepet") { ChatThreadScreen(chatId) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            bookingDetailSetError(error, e.userMessage)
        } finally {
            bookingDetailSetBusy(busy, false)
        }
    }
}
