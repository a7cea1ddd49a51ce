package si.brarovel.app.features.dogodki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL

/** Dogodek, vnesen ročno (npr. dogovorjen po telefonu); [onSaved] dobi id novega dogodka. */
@Composable
internal fun NewBookingSheet(onDismiss: () -> Unit, onSaved: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val type = remember { mutableStateOf(EventType.POROKA) }
    val date = remember { mutableStateOf(SL.today()) }
    val venue = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val depositPaid = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    fun save() {
        error.value = newBookingError(name.value, price.value)
        if (error.value != null) return
        scope.launch {
            busy.value = true
            try {
                val created = Api.post<Booking>(
                    "/bookings",
                    body(
                        "name" to name.value.trim(), "eventType" to type.value, "eventDate" to SL.isoDay(date.value),
                        "venue" to venue.value.trim(), "priceCents" to price.value.takeIf { it.isNotBlank() }?.let(::cents),
                        "depositPaid" to depositPaid.value,
                    ),
                )
                onSaved(created.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.userMessage
            } finally {
                busy.value = false
            }
        }
    }

    FullScreenSheet("Nov dogodek", onDismiss) {
        PageScroll {
            LabeledField("Naziv dogodka") { NewBookingFormNameField(name) }
            LabeledField("Vrsta dogodka") { NewBookingFormTypeField(type) }
            LabeledField("Datum") { NewBookingFormDateField(date) }
            LabeledField("Lokacija") { NewBookingFormVenueField(venue) }
            LabeledField("Cena") { NewBookingFormPriceField(price) }
            LabeledField("Ara") { NewBookingFormDepositField(depositPaid) }
            error.value?.let { ErrorNote(it) }
            PrimaryButton("Shrani dogodek", { save() }, fullWidth = true, loading = busy.value)
        }
    }
}

/** The form's own checks: a name, and a price (when given) in euros. */
private fun newBookingError(name: String, price: String): String? = when {
    name.trim().length < 2 -> "Vpišite naziv dogodka."
    price.isNotBlank() && cents(price) <= 0 -> "Cena mora biti znesek v evrih, npr. 900."
    else -> null
}
