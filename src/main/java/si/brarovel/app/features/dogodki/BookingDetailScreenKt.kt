package si.brarovel.app.features.dogodki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.LocalDate
import java.util.concurrent.CancellationException
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.ClientDetail
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.ui.SL

@Composable
fun BookingDetail(
    bookingId: String,
) {
    val bookingState = remember { mutableStateOf<Booking?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val emailState = remember { mutableStateOf("") }
    val eventTypeState = remember { mutableStateOf<EventType?>(null) }
    val dateState = remember { mutableStateOf(LocalDate.now()) }
    val priceState = remember { mutableStateOf("") }
    val depositState = remember { mutableStateOf("") }
    val loadedState = remember { mutableStateOf(false) }
    val formsState = remember { mutableStateOf<List<FormResponse>>(emptyList()) }
    // Team users only: the pending reservation that belongs to this booking, if any.
    val reservationState = remember { mutableStateOf<PendingReservation?>(null) }
    // Admin-only: packages and the client's users are loaded lazily.
    val packagesState = remember { mutableStateOf<List<PackageItem>>(emptyList()) }
    val usersState = remember { mutableStateOf<List<ClientDetail.ClientUser>>(emptyList()) }

    suspend fun load() {
        try {
            val b = Api.request<Booking>("/bookings/$bookingId")
            bookingState.value = b
            val client = b.client
            val email = client?.email
            // The email is filled only while the field is empty, so a typed address survives
            // reloads.
            if (emailState.value.isEmpty() && !email.isNullOrEmpty()) {
                emailState.value = email
            }
            // Editable fields are seeded from the booking only on the first successful load, so a
            // later reload refreshes the booking without overwriting the user's edits.
            if (!loadedState.value) {
                eventTypeState.value = b.eventType
                dateState.value = SL.day(b.eventDate)
                priceState.value = euros(b.priceCents)
                depositState.value = euros(b.depositCents)
                loadedState.value = true
            }
            formsState.value = loadForms(bookingId)
            // This clears the error only after the booking and forms have both loaded.
            errorState.value = null
            if (Session.isTeam) {
                reservationState.value = PendingReservation.load()
                    .find { it.booking?.id == bookingId }
            }
            if (Session.isAdmin) {
                // Packages and the client's users are fetched on their own so a
                // failed packages fetch does not block the client users.
                if (packagesState.value.isEmpty()) {
                    // A failed fetch leaves the list empty, so the next load retries it.
                    packagesState.value = runCatching { Api.request<List<PackageItem>>("/packages") }
                        .getOrDefault(emptyList())
                }
                // With no client id this leaves load early, so the users list keeps its previous
                // value.
                val clientId = bookingState.value?.client?.id ?: return
                // Any failure here, or a client with no users, yields an empty list and raises no
                // error.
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
}
