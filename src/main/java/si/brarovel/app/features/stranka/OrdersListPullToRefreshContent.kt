/*
 * Returns the content lambda for a pull-to-refresh box. The lambda places the order page inside
 * PageScroll, with 28 dp passed as its second argument. It hands every list, state holder, scope,
 * context and navigator unchanged to OrdersListPageContent. Nothing is read or changed here, and
 * the caller owns all of this state.
 */
package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.core.models.MyInquiry
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.PageScroll

// Vsebina znotraj PullToRefreshBox: drsna stran z vsemi seznami naročil.
@Composable
fun OrdersListPullToRefreshContent(
    unpaid: List<MyInquiry>,
    openForms: List<FormResponse>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    paying: MutableState<String?>,
    checkoutOpen: MutableState<Boolean>,
    fillToken: MutableState<String?>,
    paid: List<MyInquiry>,
    otherBookings: List<Booking>,
    inquiries: MutableState<List<MyInquiry>?>,
    onBook: () -> Unit,
    nav: Navigator,
    invoices: MutableState<List<Invoice>>,
    openInvoice: MutableState<Invoice?>,
): @Composable BoxScope.() -> Unit = {
    PageScroll(Modifier, 28.dp) {
        // The arguments follow OrdersListPageContent's parameter order. unpaid and paid share a
        // type, as do error, paying and fillToken, so a swap would still compile but show the
        // wrong data.
        OrdersListPageContent(unpaid, openForms, error, scope, context, paying, checkoutOpen, fillToken,
            paid, otherBookings, inquiries, onBook, nav, invoices, openInvoice)
    }
}
