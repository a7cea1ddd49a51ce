package si.brarovel.app.features.dogodki

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.EmailLink
import si.brarovel.app.core.ui.PhoneLink
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

@Composable
private fun Header(
    booking: Booking,
    title: String,
    showType: Boolean,
    showAction: Boolean,
    actionDisabled: Boolean,
    onAction: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, style = T.title2.copy(fontWeight = FontWeight.Bold))
        // Null parts are dropped before joining, so there is no empty slot or doubled separator.
        // For example, with showType false and no start time this gives "<date> · <venue>".
        val summary = listOfNotNull(
            if (showType) booking.eventType.label else null,
            SL.longDate(booking.eventDate),
            booking.venue,
            booking.startTime?.let { "od $it" }
        ).joinToString(" · ")
        Text(summary, color = AppTheme.mist, style = T.subheadline)
        // An empty address is treated like a missing one, so no blank caption line is added.
        booking.venueAddress?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = AppTheme.mist, style = T.caption)
        }
        // The row appears whenever a client exists. If both phone and email are empty, it still
        // takes a slot in the 10dp spacing.
        booking.client?.let { client ->
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                client.phone?.takeIf { it.isNotEmpty() }?.let { PhoneLink(it) }
                client.email?.takeIf { it.isNotEmpty() }?.let { EmailLink(it) }
            }
        }
        if (showAction) {
            // Clip comes before clickable so the ripple stays inside the pill. The inner padding
            // comes after clickable, so the whole padded pill accepts taps.
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clip(CircleShape)
                    .background(AppTheme.accent.copy(alpha = 0.10f), CircleShape)
                    .border(1.dp, AppTheme.accent.copy(alpha = 0.40f), CircleShape)
                    .clickable(enabled = !actionDisabled, onClick = onAction)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description because the text next to it labels the
                // action.
                Icon(Icons.Outlined.Forum, null, Modifier.size(14.dp), tint = AppTheme.accent)
                Text("Klepet s stranko", color = AppTheme.accent, style = T.caption.copy(fontWeight = FontWeight.Medium))
            }
        }
    }
}
