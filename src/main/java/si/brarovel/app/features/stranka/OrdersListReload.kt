/*
 * Refreshes the order screen's data. The suspend function fetches inquiries, bookings, form
 * responses and invoices. It then either publishes them all together or sets only an error
 * message. The launcher runs it in a new coroutine.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.core.models.MyInquiry

// Naloži vse sezname naročil; ob napaki nastavi sporočilo v `error`.
internal suspend fun ordersListReload(inquiries: MutableState<List<MyInquiry>?>, bookings: MutableState<List<Booking>>,
  forms: MutableState<List<FormResponse>>, invoices: MutableState<List<Invoice>>, error: MutableState<String?>) {
  // The four requests run one after another, each finishing before the next starts.
  val liveInquiries = fetchMyInquiries()
  val liveBookings = loadBookings()
  val liveForms = loadFormResponses()
  val liveInvoices = fetchBills()
  // The first failed required list picks the message. On failure only error changes, so the
  // previous lists stay on screen.
  when {
    liveInquiries == null -> error.value = "Poizvedb ni bilo mogoče naložiti."
    liveBookings == null -> error.value = "Rezervacij ni bilo mogoče naložiti."
    liveForms == null -> error.value = "Obrazcev ni bilo mogoče naložiti."
    else -> {
      inquiries.value = liveInquiries
      bookings.value = liveBookings
      forms.value = liveForms
      // Invoices are optional: a failed invoice fetch shows an empty list rather than an error.
      invoices.value = liveInvoices ?: listOf()
      error.value = null
    }
  }
}

// Zažene ponovno nalaganje seznamov v danem obsegu korutin.
internal fun CoroutineScope.launchOrdersListReload(inquiries: MutableState<List<MyInquiry>?>, bookings: MutableState<List<Booking>>,
  forms: MutableState<List<FormResponse>>, invoices: MutableState<List<Invoice>>, error: MutableState<String?>): Job = launch {
  // The returned Job lets the caller wait for or cancel this reload.
  ordersListReload(inquiries, bookings, forms, invoices, error)
}
