package si.brarovel.app.features.dogodki

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

// ── Money grid ──────────────────────────────────────────────────

// Shows nothing when the booking has no price.
@Composable
internal fun MoneyGrid(booking: Booking) {
    // Returning here emits no row at all.
    val price   = booking.priceCents   ?: return
    // A missing deposit counts as zero, so the balance equals the full price.
    val deposit = booking.depositCents ?: 0
    // The balance is clamped at zero, so a deposit larger than the price shows 0 rather than a
    // negative amount: price 5000 with deposit 7000 gives 0, not -2000.
    val len     = (price - deposit).coerceAtLeast(0)

    // IntrinsicSize.Min sizes the row to its tallest cell, which lets the 1.dp dividers fill
    // exactly that height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
    ) {
        MoneyCell("Cena",    SL.eur(price),   Modifier.weight(1f))
        Box(
            Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(AppTheme.hairline),
        )
        MoneyCell("Ara",     SL.eur(deposit), Modifier.weight(1f))
        Box(
            Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(AppTheme.hairline),
        )
        MoneyCell("Za doplačilo", SL.eur(len), Modifier.weight(1f), emphasized = true)
    }
}

@Composable
private fun MoneyCell(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
) {
    Column(
        modifier = modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(label, style = T.caption, color = AppTheme.mist, maxLines = 1)
        // Values stay on one line and end in an ellipsis, so the three cells keep the same height.
        Text(
            value,
            style = T.subheadline
                .copy(fontWeight = FontWeight.SemiBold),
            color = if (emphasized) AppTheme.accent else Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
