package si.brarovel.app.features.stranka

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.core.models.MyInquiry

/**
 * Wraps ordersListReload with the refreshing flag so a pull-to-refresh indicator can follow the
 * reload.
 */
internal suspend fun refreshOrders(
    refreshing: MutableState<Boolean>,
    inquiries: MutableState<List<MyInquiry>?>,
    bookings: MutableState<List<Booking>>,
    forms: MutableState<List<FormResponse>>,
    invoices: MutableState<List<Invoice>>,
    error: MutableState<String?>,
) {
    // Show the refresh indicator while the orders are reloaded
    refreshing.value = true
    ordersListReload(inquiries, bookings, forms, invoices, error)
    // Cleared only after the load returns, so the indicator covers the whole reload.
    refreshing.value = false
}
