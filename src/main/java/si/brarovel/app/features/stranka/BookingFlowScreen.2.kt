package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.ApiException
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.DepositCheckout
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.models.PublicSettings
import si.brarovel.app.core.models.Reservation
import si.brarovel.app.core.ui.openInApp

@Composable
internal fun BookingFlowScreen() {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()

  // 1. datum
  var step by remember { mutableStateOf(BookingStep.DATUM) }
  var selectedDate by remember { mutableStateOf<LocalDate?>(null) }
  var packages by remember { mutableStateOf<List<PackageItem>>(emptyList()) }
  var notes by remember { mutableStateOf("") }

  // 2. stranka
  var clientType by remember { mutableStateOf(ClientType.PERSON) }
  var customerName by remember { mutableStateOf("") }
  var email by remember { mutableStateOf("") }
  var phone by remember { mutableStateOf("") }
  var partnerName by remember { mutableStateOf("") }
  var partnerEmail by remember { mutableStateOf("") }
  var partnerPhone by remember { mutableStateOf("") }
  var taxId by remember { mutableStateOf("") }
  var companyAddress by remember { mutableStateOf("") }
  var contactName by remember { mutableStateOf("") } // kontaktna oseba (podjetje)
  var venue by remember { mutableStateOf("") }
  var comments by remember { mutableStateOf("") }

  // 4. plačilo
  var isSubmitting by remember { mutableStateOf(false) }
  var isPaying by remember { mutableStateOf(false) }
  var errors by remember { mutableStateOf<List<String>>(emptyList()) }
  var inquiryId by remember { mutableStateOf<String?>(null) }
  var sessionId by remember { mutableStateOf<String?>(null) }
  var reservation by remember { mutableStateOf<Reservation?>(null) }
  var offerPdf by remember { mutableStateOf<OfferPdf?>(null) }
  var isConfirmed by remember { mutableStateOf(false) }

  var publicSettings by remember { mutableStateOf(PublicSettings()) }
  var isRedirecting by remember { mutableStateOf(false) } // preusmeritev na plačilo

  // Contact details, client type, packages and notes are kept, so only the date, inquiry, payment
  // state, venue and comments start over.
  fun reset() { // ponastavi na začetni korak
    step = BookingStep.DATUM
    selectedDate = null; inquiryId = null; sessionId = null; reservation = null
    isConfirmed = false; isRedirecting = false; errors = emptyList()
    comments = ""; venue = ""
  }

  // From DATUM or any later step, the step stays unchanged.
  fun back() { // en korak nazaj
    step = when (step) {
      BookingStep.KONTAKT -> BookingStep.PONUDBE
      BookingStep.PONUDBE -> BookingStep.DATUM
      else -> step
    }
  }

  // An empty list means valid. Names need at least 2 trimmed characters, phones at least 6, and
  // e-mails only an "@".
  fun validate(isCompany: Boolean, isWedding: Boolean): List<String> = buildList {
    if (customerName.trim().length < 2)
      add(if (isCompany) "Vpišite ime podjetja" else "Vpišite ime in priimek")
    if (!email.trim().contains("@")) add("Vpišite veljaven e-naslov")
    if (phone.trim().length < 6) add("Vpišite telefonsko številko")
    if (venue.trim().length < 2) add("Vpišite prizorišče")
    if (isWedding) {
      if (partnerName.trim().length < 2) add("Vpišite ime in priimek ženina")
      if (!partnerEmail.trim().contains("@")) add("Vpišite e-pošto ženina")
      if (partnerPhone.trim().length < 6) add("Vpišite telefon ženina")
    }
    if (isCompany) {
      if (taxId.trim().isEmpty()) add("Vpišite davčno številko podjetja")
      if (contactName.trim().length < 2) add("Vpišite ime in priimek kontaktne osebe")
      if (companyAddress.trim().isEmpty()) add("Vpišite naslov podjetja")
    }
  }

  suspend fun startCheckout() {
    // Without an inquiry id nothing happens and isPaying is left untouched.
    val inq = inquiryId ?: return
    isPaying = true; errors = emptyList()
    try {
      // If body(...) yields null, an empty JSON object is sent instead.
      val bytes = Api.request("/payments/deposit", "POST", body("inquiryId" to inq) ?: JsonObject(emptyMap()))
      val text = bytes.decodeToString()
      // A blank response is parsed as "{}" rather than failing on empty input.
      val checkout: DepositCheckout = Api.json.decodeFromString(
        DepositCheckout.serializer(),
        if (text.isBlank()) "{}" else text,
      )
      // Only a URL starting with "http" is opened. Anything else throws before sessionId is
      // stored.
      if (!checkout.url.startsWith("http")) throw ApiException.Server("Neveljaven naslov plačila")
      // sessionId and isRedirecting are set before the payment page opens.
      sessionId = checkout.sessionId
      isRedirecting = true
      openInApp(context, checkout.url) // plačilo se odpre v aplikaciji
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the generic Exception branch below never swallows it and the
      // coroutine can stop.
      throw e
    } catch (e: ApiException.Conflict) {
      // ob sporu ponastavi datum in pokaži napako
      selectedDate = null; errors = listOf(e.userMessage); step = BookingStep.DATUM
    } catch (e: Exception) {
      // ob drugih napakah pokaži zaključni korak
      isConfirmed = true; step = BookingStep.KONCANO
    } finally { isPaying = false }
  }

}
