/*
 * Lays out the calendar tab's body inside the caller's Column: a month bar, an error note, the
 * weekday header and month grid in one bordered card, a row of year shortcuts, a date-lookup field
 * with its status line, and a loading row. The composable keeps no state of its own. The arrows,
 * grid drags, year buttons and search all pass the same cursorState, slideForward and dragX to
 * shift, jump or findDay, so every way of navigating writes the same month cursor and slide
 * offset. Taps and selections go back to the caller through openDay, setSelection and setEditing.
 */
package si.brarovel.app.features.koledar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.models.CalendarEntry
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow

/** The scrollable body for the calendar tab. */
@Composable
internal fun ColumnScope.CalendarContent(
    cursor: MonthCursor,
    cursorState: MutableState<MonthCursor>,
    slideForward: MutableState<Boolean>,
    dragX: MutableFloatState,
    error: String?,
    entries: List<CalendarEntry>?,
    loadedKey: String?,
    month: MonthData,
    openDay: MutableState<String?>,
    scope: CoroutineScope,
    selection: DaySelection?,
    setSelection: (DaySelection?) -> Unit,
    setEditing: (EntryDraft) -> Unit,
    query: MutableState<String>,
    found: MutableState<String?>,
    focus: FocusManager,
) {
    // Both lambdas are remembered per cursorState, so MonthBar keeps the same instances across
    // recompositions while that state object is unchanged. The -1 and +1 are steps handed to
    // shift, the same argument the grid's drag-end passes as its horizontal value.
    val goPrev: () -> Unit = remember(cursorState) { { shift(slideForward, cursorState, dragX, -1) } }
    val goNext: () -> Unit = remember(cursorState) { { shift(slideForward, cursorState, dragX, +1) } }

    // Month bar with previous/next buttons.
    MonthBar(cursor, onPrev = goPrev, onNext = goNext)

    // When error is null nothing is drawn here and the layout simply skips the note.
    error?.let { ErrorNote(it) }

    // Weekday letters over the grid.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppTheme.cardShape)
            .border(1.dp, AppTheme.hairline, AppTheme.cardShape),
    ) {
        WeekdayRow()
        // onTap opens a day only when its key starts with the current cursor's key, so cells whose
        // key has another prefix are ignored. onSelectEnd builds the range draft from the
        // selection captured in this composition before clearing it. If that order were reversed,
        // setEditing could not be reached with a selection. A zero drag direction does not shift
        // the month; it launches animateDrag in scope because that call runs as a coroutine.
        MonthGrid(
            cursor = cursor,
            data = month,
            selection = selection,
            offsetX = dragX.floatValue,
            forward = slideForward.value,
            onTap = { key -> if (key.startsWith(cursorState.value.key)) openDay.value = key },
            onSelectStart = { setSelection(it) },
            onSelectEnd = { selection?.let { setEditing(EntryDraft.range(it.start, it.end)) }; setSelection(null) },
            onDrag = { dx -> dragX.floatValue = dx },
            onDragEnd = { horizontal ->
                if (horizontal != 0) shift(slideForward, cursorState, dragX, horizontal)
                else scope.launch { animateDrag(dragX) }
            },
        )
    }

    // Year shortcuts — four consecutive years starting with this one,
    // plus "Danes" which snaps to the current month.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.night, CircleShape)
            .border(1.dp, AppTheme.hairlineStrong, CircleShape)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // If the current year is Y, the buttons read Y through Y+3, and each one jumps to month 6
        // of its year. A button is marked selected only when the cursor's year equals it, so a
        // cursor outside that span leaves none of them selected.
        val nowYear = MonthCursor.now().year
        (0..3).forEach { offset ->
            val year = nowYear + offset
            YearButton(
                label = year.toString(),
                selected = cursorState.value.year == year,
                modifier = Modifier.weight(1f),
                onClick = remember(cursorState, year) {
                    { jump(cursorState, slideForward, dragX, MonthCursor(year, 6)) }
                },
            )
        }

        // "Danes" — jumps to the current month.
        val isCurrentMonth = cursor == MonthCursor.now()
        // Selection compares the cursor parameter with MonthCursor.now(), whereas the year buttons
        // compare cursorState.value.
        YearButton(
            label = "Danes",
            selected = isCurrentMonth,
            modifier = Modifier.weight(1f),
            onClick = remember(cursorState) { { jump(cursorState, slideForward, dragX, MonthCursor.now()) } },
        )
    }

    // Date lookup; the status line appears right under the input.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Search key and the leading icon both receive the same states, and findDay reports
        // the day key it resolves by writing it into found.
        BrarovelTextField(
            value = query.value,
            onValueChange = remember(query) { { query.value = it } },
            placeholder = "Poišči dan, npr. 4.5 ali 4.5.2027",
            imeAction = ImeAction.Search,
            onImeAction = remember(query, found, focus, cursorState) {
                { findDay(focus, query.value, { found.value = it }, cursorState, slideForward, dragX) }
            },
            leading = {
                DaySearchIcon(query, found, focus, cursorState, slideForward, dragX)
            },
        )
        // While found is null, no status line is shown.
        found.value?.let { key ->
            // The day's entries are known only when it lies in the loaded month.
            val loaded = key.startsWith(cursorState.value.key) &&
                entries != null && loadedKey == cursorState.value.key
            // For example, a key inside the cursor's month whose entries were loaded under a
            // different loadedKey still gives loaded = false.
            DayStatus(
                day = key,
                loaded = loaded,
                data = month,
                onClick = remember(openDay, key) { { openDay.value = key } },
            )
        }
    }

    // Only null counts as still loading; an empty list shows no loading row.
    if (entries == null) LoadingRow()

}
