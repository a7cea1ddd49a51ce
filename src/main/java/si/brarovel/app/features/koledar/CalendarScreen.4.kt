package si.brarovel.app.features.koledar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.T

// Pill-shaped year selector; the selected year gets the accent background and a bolder label.
@Composable
private fun YearButton(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Clipping comes before clickable, so the press ripple stays inside the pill. Horizontal
    // padding is zero, so the caller's modifier sets the width.
    Box(
        modifier
            .clip(CircleShape)
            .background(if (selected) AppTheme.accent else androidx.compose.ui.graphics.Color.Transparent, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // A single unwrapped line keeps the label from breaking when the caller's modifier makes
        // the pill narrow.
        Text(
            label, color = if (selected) AppTheme.ink else AppTheme.mist,
            softWrap = false, maxLines = 1,
            style = T.subheadline.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        )
    }
}

@Composable
private fun WeekdayRow() {
    Column(Modifier.fillMaxWidth().background(AppTheme.nightSoft)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
            // The order puts Monday in the first column. Each of the seven labels gets weight 1f,
            // so the columns share the width equally.
            for (d in listOf("Pon", "Tor", "Sre", "Čet", "Pet", "Sob", "Ned")) {
                Text(
                    d, modifier = Modifier.weight(1f).padding(horizontal = 0.dp, vertical = 6.dp),
                    color = AppTheme.mist, textAlign = TextAlign.Center, style = T.caption2
                )
            }
        }
        // A 1dp hairline under the labels.
        Box(Modifier.fillMaxWidth().height(1.dp).background(AppTheme.hairline))
    }
}
