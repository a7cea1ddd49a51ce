package si.brarovel.app.features.koledar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/* ----- Celica dneva ----- */

@Composable
private fun DayStatus(day: String, loaded: Boolean, data: MonthData, onClick: () -> Unit) {
    // remembered before the early return, so the requester survives while loaded flips back and
    // forth.
    val requester = remember { BringIntoViewRequester() }

    if (!loaded) {
        LoadingRow()
        return
    }

    // če datuma ni mogoče prebrati ali oblikovati, ostane surov niz dneva
    val label = runCatching { SL.longDate(LocalDate.parse(day)) }.getOrDefault(day)
    // a day missing from the maps gives empty lists, so the card shows it as free.
    val bookings = data.bookingsByDay[day] ?: emptyList()
    val blocked = data.blockedByDay[day]
    val events = data.entriesByDay[day] ?: emptyList()
    // a day counts as booked if it has bookings or a block; calendar entries alone leave it free.
    val booked = bookings.isNotEmpty() || blocked != null

    // ob obisku scrollni ta dan v vidno polje
    LaunchedEffect(day) {
        // runs only once the day is loaded and again whenever day changes, not on every
        // recomposition.
        requester.bringIntoView()
    }

    // clip comes before clickable so the press ripple stays inside the card shape.
    val cardMod = Modifier
        .bringIntoViewRequester(requester)
        .clip(AppTheme.CardShape)
        .clickable(onClick = onClick)
        .brarovelCard(padding = 14.dp)

    Row(
        modifier = cardMod.semantics {
            // the whole row is read as one description, matching the visible title.
            contentDescription = "$label: ${if (booked) "zaseden" else "prost"}"
        },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // decorative, because the row's semantics already state booked or free.
        Icon(
            imageVector = if (booked) Icons.Filled.Cancel else Icons.Filled.CheckCircle,
            contentDescription = null,
            tint = if (booked) AppTheme.red else AppTheme.green,
            modifier = Modifier.size(24.dp)
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("$label: ${if (booked) "zaseden" else "prost"}", style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
            bookings.forEach { b ->
                Text("${b.eventType.label} · ${b.client?.name ?: "Dogodek"}", style = T.caption, color = AppTheme.mist)
            }
            if (blocked != null) Text("Dan je zaprt.", style = T.caption, color = AppTheme.mist)
            events.forEach { ev ->
                Text("Vpis: ${ev.title}", style = T.caption, color = AppTheme.mist)
            }
        }
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            tint = AppTheme.mist,
            modifier = Modifier.size(18.dp)
        )
    }
}
