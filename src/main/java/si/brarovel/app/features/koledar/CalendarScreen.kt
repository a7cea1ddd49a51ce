package si.brarovel.app.features.koledar

import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.BlockedDate
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.CalendarEntry

/** koledar modul: mesecna mreza + dan sheet + entry sheet. */

// Visina vrstice celic.
internal val CELL_HEIGHT: Dp = 68.dp

/**
 * Koledar zaslon: mesecna mreza, plosca izbranega dne in urejanje vnosa.
 */
@Composable
fun CalendarScreen() {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Mesecni kurzor prezivi ponovno ustvarjanje zaslona (rememberSaveable).
    var cursor by rememberSaveable(stateSaver = MonthCursor.saver) { mutableStateOf(MonthCursor.now()) }
    // Null means nothing has loaded yet, which is not the same as an empty month. MonthData still
    // receives an empty list.
    var entries by remember { mutableStateOf<List<CalendarEntry>?>(null) }
    var bookings by remember { mutableStateOf<List<Booking>>(emptyList()) }
    var blocked by remember { mutableStateOf<List<BlockedDate>>(emptyList()) }
    // Set by load, so it names the month the current lists belong to. It can lag behind cursor.key
    // while a new month loads.
    var loadedMonthKey by remember { mutableStateOf<String?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Odprt dan prezivi ponovno ustvarjanje zaslona.
    var openDay by rememberSaveable { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf<EntryDraft?>(null) }
    var selectedBooking by remember { mutableStateOf<Booking?>(null) }
    var swipeStart by remember { mutableFloatStateOf(0f) }
    var isImpaired by remember { mutableStateOf(true) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var seekDay by rememberSaveable { mutableStateOf<String?>(null) }
    var reloadTick by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }

    // The per-day groupings are rebuilt only when one of the three lists is replaced.
    val monthData = remember(entries, bookings, blocked) {
        MonthData(entries.orEmpty(), bookings, blocked)
    }
    val monthKey = cursor.key

    // Keyed on month and reloadTick: moving to another month cancels the running load and starts a
    // new one, and bumping reloadTick reloads the same month.
    LaunchedEffect(monthKey, reloadTick) {
        load(cursor, { entries = it }, { errorText = it }, { bookings = it },
            { blocked = it }, { loadedMonthKey = it })
    }

    // Pull-to-refresh: ponovno nalozi trenutni mesec.
    val isRefreshing = refreshing
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            scope.launch {
                // The refresh runs in the screen scope rather than the effect, so the indicator
                // stays on only while this load runs.
                refreshing = true
                load(cursor, { entries = it }, { errorText = it }, { bookings = it },
                    { blocked = it }, { loadedMonthKey = it })
                refreshing = false
            }
        },
    ) {
        CalendarContent(
            cursor = cursor,
            setCursor = { cursor = it },
            isImpaired = isImpaired,
            setImpaired = { isImpaired = it },
            swipeStart = swipeStart,
            setSwipeStart = { swipeStart = it },
            errorText = errorText,
            monthData = monthData,
            setOpenDay = { openDay = it },
            scope = scope,
            selectedBooking = selectedBooking,
            setSelectedBooking = { selectedBooking = it },
            draft = draft,
            setDraft = { draft = it },
            searchQuery = searchQuery,
            setSearchQuery = { searchQuery = it },
            seekDay = seekDay,
            setSeekDay = { seekDay = it },
            focusManager = focusManager,
            entries = entries,
            loadedMonthKey = loadedMonthKey,
            setErrorText = { errorText = it },
        )
    }

    // Plosca za izbrani dan.
    openDay?.let { d ->
        DaySheet(
            date = d,
            dayEntries = monthData.entriesByDay[d].orEmpty(),
            bookings = monthData.bookingsByDay[d].orEmpty(),
            blocked = monthData.blockedByDay[d],
            isAdmin = Session.isAdmin,
            onClose = { openDay = null },
            onEditEntry = { e: CalendarEntry ->
                openDay = null
                draft = EntryDraft.of(e)
            },
            onAdd = { openDay = null; draft = EntryDraft.blankFor(d) },
            onBlockDay = { reason: String ->
                try {
                    Api.post<BlockedDate>(
                        "/availability/blocked",
                        body("date" to d, "reason" to reason),
                    )
                    openDay = null
                    // Bumping the tick re-runs the LaunchedEffect, so the new block appears in the
                    // grid.
                    reloadTick += 1
                } catch (e: Exception) {
                    // On failure the day sheet stays open and the message shows on the screen.
                    errorText = e.userMessage
                }
            },
            onUnblockDay = {
                try {
                    // The date goes in the query string because this request sends no body.
                    Api.send("/availability/blocked?date=$d", "DELETE")
                    openDay = null
                    reloadTick += 1
                } catch (e: Exception) {
                    errorText = e.userMessage
                }
            },
        )
    }
    // Clearing draft removes the sheet. onSaved only triggers a reload and leaves the sheet's
    // closing to onClose.
    draft?.let { dr ->
        EntrySheet(
            initial = dr,
            onSaved = remember { { reloadTick += 1 } },
            onClose = remember { { draft = null } },
        )
    }
}
