/*
 * Renders one booking as a tappable summary row for a client's booking list. The Navigator is
 * supplied at construction, and the instance is then invoked like a composable function with each
 * Booking. Every value shown comes from that Booking, and tapping the row opens
 * BookingDetailScreen for its id.
 */
package si.brarovel.app.features.stranke

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.features.dogodki.BookingDetailScreen

/**
 * Tight booking row in the client detail screen: date, event type, optional
 * venue and status badge. Tapping it pushes the booking's detail screen.
 */
internal class ClientBookingContent(
    private val nav: Navigator,
) : @Composable (Booking) -> Unit {
    @Composable
    override fun invoke(booking: Booking) {
        // Because clickable comes before padding in the modifier chain, the tap area includes the
        // padding. The lambda captures this row's booking, so the pushed screen gets that
        // booking's id and uses its event type label as the title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { nav.push(booking.eventType.label) { BookingDetailScreen(booking.id) } }
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Monospace gives every digit the same width, so dates from SL.date line up from row
            // to row.
            Text(
                text = SL.date(booking.eventDate),
                color = AppTheme.accent,
                maxLines = 1,
                style = T.footnote.copy(fontFamily = FontFamily.Monospace),
            )
            // weight(1f) gives this column whatever width the date and badge leave over, so a long
            // venue is cut off with an ellipsis instead of pushing the badge out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = booking.eventType.label,
                    style = T.subheadline.copy(fontWeight = FontWeight.Medium),
                )
                // A null or empty venue adds no Text at all, so the column then holds only the
                // event type.
                booking.venue?.takeIf { it.isNotEmpty() }?.let { venue ->
                    Text(
                        text = venue,
                        color = AppTheme.mist,
                        style = T.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Both the badge text and its tone come from the booking's status.
            Badge(text = booking.status.label, tone = booking.status.tone)
        }
    }
}
