package si.brarovel.app.features.stranka

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.core.models.MyInquiry

/**
 * Delegates to ordersListReload, which receives the four list states to fill and the error state.
 */
internal suspend fun loadOrders(
    inquiries: MutableState<List<MyInquiry>?>,
    bookings: MutableState<List<Booking>>,
    forms: MutableState<List<FormResponse>>,
    invoices: MutableState<List<Invoice>>,
    error: MutableState<String?>,
) = ordersListReload(inquiries, bookings, forms, invoices, error)
