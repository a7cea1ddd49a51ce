package si.brarovel.app.features.koledar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import si.brarovel.app.core.ui.AppTheme

@Composable
private fun DayCell(
    dateKey: String,
    index: Int,
    previousDateKey: String?,
    inMonth: Boolean,
    isToday: Boolean,
    data: MonthData,
    isSelected: Boolean,
    modifier: Modifier
) {
    val blocked = data.blockedByDay[dateKey]
    // Out-of-month cells never count as booked.
    val hasBooking = inMonth && !data.bookingsByDay[dateKey].isNullOrEmpty()
    val entries = data.entriesByDay[dateKey].orEmpty()
    // Booked days always show chips; the text summary is only for in-month days without bookings
    // that have entries or are blocked.
    val shouldUseSummary = inMonth && !hasBooking && (entries.isNotEmpty() || blocked != null)
    // With no previous key the set is empty, so no entry is filtered out as carried over.
    val previousIds = previousDateKey?.let { key ->
        data.entriesByDay[key].orEmpty().map { it.id }.toSet()
    } ?: emptySet()
    // Entries carried over from the previous day are repeated only at the start of a week row or a month.
    val visibleEntries = entries.filter {
        index == 0 || !previousIds.contains(it.id) || dateKey.endsWith("-01")
    }
    // A blocked day shows only "Zaprto", even when it also has entries.
    val summaryText = if (blocked != null) {
        "Zaprto"
    } else {
        visibleEntries.joinToString(", ") { entryLabel(it) }
    }
    val foregroundColor = when {
        !isToday && !hasBooking && shouldUseSummary -> AppTheme.mist.copy(alpha = 0.45f)
        !isToday && !hasBooking -> Color.White
        else -> AppTheme.ink
    }
    val backgroundColor = when {
        !inMonth -> AppTheme.night
        hasBooking -> AppTheme.accent
        blocked != null -> AppTheme.red.copy(alpha = 0.28f)
        shouldUseSummary -> AppTheme.night
        else -> AppTheme.nightSoft
    }
    Box(
        modifier = modifier.background(backgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        // Out-of-month cells show only their background and, if selected, the overlay.
        if (inMonth) {
            Column(
                modifier = Modifier.fillMaxSize().padding(3.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // On a booked accent background, today's circle uses faint ink instead of
                    // accent so it stays visible.
                    Box(modifier = Modifier.size(24.dp).background(if (isToday) { if (hasBooking) AppTheme.ink.copy(alpha = 0.15f) else AppTheme.accent } else Color.Transparent, CircleShape), contentAlignment = Alignment.Center) {
                        // The day number is the key's last two characters without a leading zero,
                        // so "-05" shows as "5".
                        Text(text = dateKey.takeLast(2).trimStart('0'), color = foregroundColor, fontSize = 14.sp, fontWeight = if (isToday || hasBooking) FontWeight.Bold else FontWeight.SemiBold)
                    }
                }
                if (shouldUseSummary) {
                    Text(
                        text = summaryText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 2.dp),
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                } else {
                    data.chips(dateKey, index).forEach { chip ->
                        ChipView(chip, hasBooking)
                    }
                }
            }
            // Summary mode draws no chips, so the overflow count is forced to 0 there rather than
            // taken from hiddenCount.
            val hidden = if (shouldUseSummary) 0 else data.hiddenCount(dateKey)
            if (hidden > 0) Text("+$hidden", modifier = Modifier.align(Alignment.BottomEnd).padding(3.dp), color = if (hasBooking) AppTheme.ink else AppTheme.mist, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        // Drawn last so the selection tint and border sit above the cell content.
        if (isSelected) Box(modifier = Modifier.fillMaxSize().background(AppTheme.accent.copy(alpha = 0.18f)).border(1.dp, AppTheme.accent))
    }
}
