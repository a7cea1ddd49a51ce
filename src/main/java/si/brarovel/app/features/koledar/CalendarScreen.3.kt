package si.brarovel.app.features.koledar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.T

/** Pretvori vneseni kratek datum ("27. 6.") v mesec in ga izbere. */
private fun findDay(
    focus: FocusManager,
    dayInput: String,
    setDayInputField: (String?) -> Unit,
    cursor: MutableState<MonthCursor>,
    open: MutableState<Boolean>,
    offset: MutableFloatState,
) {
    // Iz vnosa vzamemo vse številke: dan, mesec in po želji leto.
    val parts = dayInput.split(Regex("[^0-9]+")).filter { it.isNotEmpty() }.mapNotNull { it.toIntOrNull() }
    // Fewer than two numbers, or a day outside 1..31 or a month outside 1..12, clears the field
    // and leaves the cursor and open state as they were.
    if (parts.size < 2 || parts[0] !in 1..31 || parts[1] !in 1..12) {
        setDayInputField(null)
        return
    }
    val today = MonthCursor.now()
    var year = when {
        // A year below 100 counts as 2000 plus that number, so "27. 6. 24" gives 2024. Larger
        // years are kept as typed.
        parts.size >= 3 -> if (parts[2] < 100) 2000 + parts[2] else parts[2]
        else -> today.year
    }
    // Brez leta datum, ki je že minil, pomeni prihodnje leto.
    if (parts.size < 3) {
        val key = "%04d-%02d-%02d".format(year, parts[1], parts[0])
        // Zero-padded "yyyy-MM-dd" strings sort in date order, so plain string comparison works:
        // "2024-06-27" < "2024-07-01".
        if (key < todayKey()) year += 1
    }
    // The field gets the normalized key. For example, "27. 6." entered on 2024-07-01 becomes
    // "2025-06-27".
    setDayInputField("%04d-%02d-%02d".format(year, parts[1], parts[0]))
    focus.clearFocus()
    jump(cursor, open, offset, MonthCursor(year, parts[1]))
}

/** Zažene nalaganje koledarja v ozadju. */
private fun CoroutineScope.launchCalendarLoad(
    token: String,
    cursor: MonthCursor,
    entries: CalendarEntries?,
    setEntries: (CalendarEntries?) -> Unit,
    setLoadState: (LoadState) -> Unit,
    setSyncedAt: (String?) -> Unit,
    setCachedKey: (String) -> Unit,
) {
    // The job runs in the receiver scope and is cancelled with it.
    launch {
        loadCalendar(token, cursor, entries, setEntries, setLoadState, setSyncedAt, setCachedKey)
    }
}

/** Počisti izbiro in odpre osnutek vnosa za izbrani dan. */
private fun onDayPicked(
    key: String,
    setSelectedKey: (String?) -> Unit,
    setDraft: (EntryDraft) -> Unit,
) {
    setSelectedKey(null)
    // A single-day draft, with start and end both set to the picked key.
    setDraft(EntryDraft.range(key, key))
}

@Composable
private fun MonthBar(cursor: MonthCursor, onPrev: () -> Unit, onNext: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ArrowButton(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, "Prejšnji mesec", onPrev)
        // Equal weights on both sides keep the badge and title centered between the arrows.
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "${cursor.month}",
                modifier = Modifier
                    .background(AppTheme.accent, CircleShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = AppTheme.ink,
                style = T.subheadline.copy(fontWeight = FontWeight.Bold),
            )
            Text(cursor.title, style = T.title3)
        }
        Spacer(Modifier.weight(1f))
        ArrowButton(Icons.AutoMirrored.Outlined.KeyboardArrowRight, "Naslednji mesec", onNext)
    }
}

@Composable
private fun ArrowButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, modifier = Modifier.size(26.dp), tint = AppTheme.accent)
    }
}
