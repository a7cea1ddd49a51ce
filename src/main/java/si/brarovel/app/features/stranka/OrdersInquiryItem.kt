/*
 * Renders an inquiry row that opens the linked booking's detail screen on click, but only when the
 * inquiry has a booking.
 */
package si.brarovel.app.features.stranka

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import si.brarovel.app.core.models.MyInquiry
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.features.dogodki.BookingDetailScreen

@Composable
internal fun OrdersInquiryItem(inq: MyInquiry, nav: Navigator) {
    // Held in a local so the null check smart-casts it for use inside the click lambda.
    val booking = inq.booking
    if (booking != null) {
        val onClick = remember(nav, booking) {
            {
                nav.push(null) { BookingDetailScreen(booking.id) }
                Unit
            }
        }
        Box(Modifier.clickable(onClick = onClick)) {
            OrdersInquiryRow(inq, orderTitle(inq), true)
        }
    } else {
        // Without a booking, the row gets no click handler and false as its third argument.
        OrdersInquiryRow(inq, orderTitle(inq), false)
    }
}
