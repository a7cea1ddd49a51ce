package si.brarovel.app.features.dogodki

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/** Crew payouts of a booking: one row per payout with the amount and what is still owed. */
@Composable
fun Payouts(booking: Booking) {
    // A null or empty payout list renders no card at all.
    val payouts = booking.payouts ?: emptyList()
    if (payouts.isEmpty()) return
    Column(
        modifier = Modifier.brarovelCard(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Honorarji ekipe", color = AppTheme.mist, style = T.caption)
        for (p in payouts) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(p.user.name, style = T.subheadline, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                // Tabular figures keep amounts the same width from row to row.
                Text(SL.eur(p.amountCents), style = T.subheadline.copy(fontFeatureSettings = "tnum"))
                // Payouts at or above the amount count as settled, so an overpayment never shows a
                // negative remainder. With none paid, no status is shown; a partial payment shows
                // the rest, e.g. 15000 owed, 5000 paid gives 10000 cents.
                if (p.paidCents >= p.amountCents) {
                    Text("izplačano", style = T.caption, color = AppTheme.mist)
                } else if (p.paidCents > 0) {
                    Text("ostane ${SL.eur(p.amountCents - p.paidCents)}", style = T.caption, color = AppTheme.mist)
                }
            }
        }
    }
}
