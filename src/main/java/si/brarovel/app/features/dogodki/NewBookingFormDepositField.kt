/*
 * Draws a two-option toggle for whether the deposit is paid, and reads and writes the caller's
 * MutableState<Boolean> directly. The Row draws one outlined track. Each option is a Text cell
 * with equal weight, so the two halves split the width evenly. Tapping a cell sets the state to
 * that cell's value.
 */
package si.brarovel.app.features.dogodki

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.T

/** Polje za dodajanje dogodka: ali je predplačilo plačano. */
@Composable
internal fun NewBookingFormDepositField(depositPaid: MutableState<Boolean>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The list order puts false (not paid) on the left and true (paid) on the right. Exactly
        // one cell is active, because the state always equals one of the two values.
        listOf(false, true).forEach { option ->
            val active = depositPaid.value == option
            val green = AppTheme.green
            // Clip comes before background and clickable, so the fill and the ripple stay inside
            // the 8dp rounded shape. Padding comes after clickable, so the padded area can also be
            // tapped.
            Text(
                text = if (option) "Plačana" else "Še ni plačana",
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (active) (if (option) green.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.1f)) else Color.Transparent,
                        RoundedCornerShape(8.dp),
                    )
                    .clickable { depositPaid.value = option }
                    .padding(vertical = 8.dp),
                color = when {
                    // Inactive cells use the muted mist colour for either option. An active paid
                    // cell is green at 0.9 alpha, and an active unpaid cell is white.
                    !active -> AppTheme.mist
                    option -> green.copy(alpha = 0.9f)
                    else -> Color.White
                },
                style = T.subheadline,
                textAlign = TextAlign.Center,
            )
        }
    }
}
