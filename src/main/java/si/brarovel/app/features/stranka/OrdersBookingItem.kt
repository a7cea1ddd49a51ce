/*
 * Renders a booking row whose click pushes that booking's detail screen onto the navigator.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.features.dogodki.BookingDetailScreen

@Composable
internal fun OrdersBookingItem(booking: Booking, nav: Navigator) {
    // Remembered per nav and booking, so recomposition keeps the same click lambda until either
    // one changes.
    val onClick = remember(nav, booking) {
        {
            nav.push(null) { BookingDetailScreen(booking.id) }
            Unit
        }
    }
    OrdersBookingRow(booking, onClick)
}
