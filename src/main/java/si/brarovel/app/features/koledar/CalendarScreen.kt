/*
 * Shows a month calendar screen: a six-week grid of day cells, a sheet for the opened day and a
 * sheet for editing an entry, all driven by state remembered in CalendarScreen. When the month
 * cursor or a reload counter changes, load fetches entries, bookings and blocked dates for the
 * grid's date range, and the lists are grouped into MonthData, which every cell reads. MonthGrid
 * turns touches into taps on a day, long-press range selections and horizontal swipes reported as
 * a month step. shift and jump move the cursor and record the slide direction that the grid
 * animation uses. Blocking, unblocking and finished edits bump the reload counter so the month is
 * fetched again, and findDay parses a typed short date and jumps to its month.
 */
package si.brarovel.app.features.koledar

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.launch
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.BlockedDate
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.CalendarColor
import si.brarovel.app.core.models.CalendarEntry
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/** koledar modul: mesecna mreza + dan sheet + entry sheet. */

// Visina vrstice celic.
internal val CELL_HEIGHT: Dp = 68.dp

/**
 * Koledar zaslon: mesecna mreza, plosca izbranega dne in urejanje vnosa.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen() {
    // Scope tied to this composition; the refresh coroutine launched from it is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Mesecni kurzor prezivi ponovno ustvarjanje zaslona (rememberSaveable).
    val cursorState = rememberSaveable(stateSaver = MonthCursor.Saver) { mutableStateOf(MonthCursor.now()) }
    val cursor by cursorState
    // Null until the first load finishes; load writes an empty list on failure, so null only means
    // nothing has been fetched yet.
    val entriesState = remember { mutableStateOf<List<CalendarEntry>?>(null) }
    val entries by entriesState
    val bookingsState = remember { mutableStateOf<List<Booking>>(emptyList()) }
    val bookings by bookingsState
    val blockedState = remember { mutableStateOf<List<BlockedDate>>(emptyList()) }
    val blocked by blockedState
    // Set by load only after all three requests finish, so it trails the cursor while a new month
    // is loading; it is passed on as loadedKey.
    val loadedMonthKey = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorText by errorState
    // Odprt dan prezivi ponovno ustvarjanje zaslona.
    val openDayState = rememberSaveable { mutableStateOf<String?>(null) }
    var openDay by openDayState
    // Draft and selection use plain remember, so unlike the open day, the query and the found day
    // they are lost when the screen is recreated.
    var draft by remember { mutableStateOf<EntryDraft?>(null) }
    var selection by remember { mutableStateOf<DaySelection?>(null) }
    // Horizontal finger offset in pixels for the grid; shift and jump reset it to zero.
    val dragX = remember { mutableFloatStateOf(0f) }
    // Direction of the next month slide: true makes the new month enter from the right.
    val slideForward = remember { mutableStateOf(true) }
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val seekDay = rememberSaveable { mutableStateOf<String?>(null) }
    // Incremented to make the load effect run again for the same month.
    var reloadTick by remember { mutableIntStateOf(0) }
    val refreshing = remember { mutableStateOf(false) }

    // Rebuilt only when one of the three list references changes, so recompositions caused by
    // dragging or selection reuse the grouped maps.
    val monthData = remember(entries, bookings, blocked) {
        MonthData(entries.orEmpty(), bookings, blocked)
    }
    val monthKey = cursor.key

    // Restarts whenever the month key or the reload counter changes; Compose cancels a load still
    // running for the old keys before starting the new one, and the cursor captured here belongs
    // to the current key.
    LaunchedEffect(monthKey, reloadTick) {
        load(entriesState, errorState, bookingsState, blockedState, loadedMonthKey, cursor)
    }

    // Pull-to-refresh: ponovno nalozi trenutni mesec.
    val isRefreshing = refreshing.value
    // The indicator follows the refreshing flag, which refreshCalendar receives together with the
    // same state holders that load writes.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            scope.launch {
                refreshCalendar(refreshing, cursorState, entriesState, errorState, bookingsState,
                    blockedState, loadedMonthKey)
            }
        },
    ) {
        // CalendarContent gets both the cursor value and its state so it can read and move the
        // month; selection and draft reach it as setter lambdas because they are delegated locals.
        PageScroll(spacing = 14.dp) {
            CalendarContent(
                cursor = cursor,
                cursorState = cursorState,
                slideForward = slideForward,
                dragX = dragX,
                error = errorText,
                entries = entries,
                loadedKey = loadedMonthKey.value,
                month = monthData,
                openDay = openDayState,
                scope = scope,
                selection = selection,
                setSelection = { selection = it },
                setEditing = { draft = it },
                query = searchQuery,
                found = seekDay,
                focus = focusManager,
            )
        }
    }

    // Plosca za izbrani dan.
    openDay?.let { d ->
        DaySheet(
            day = d,
            entries = monthData.entriesByDay[d].orEmpty(),
            bookings = monthData.bookingsByDay[d].orEmpty(),
            blocked = monthData.blockedByDay[d],
            canBlock = Session.isAdmin,
            onDismiss = { openDay = null },
            onEdit = { e: CalendarEntry ->
                openDay = null
                draft = EntryDraft.of(e)
            },
            onNew = { openDay = null; draft = EntryDraft.range(d, d) },
            onBlock = { reason: String ->
                try {
                    // Posts the day's date with the reason; the sheet closes and the counter
                    // reloads the month only if the request returns without throwing.
                    Api.post<BlockedDate>(
                        "/availability/blocked",
                        body("date" to d, "reason" to reason),
                    )
                    openDay = null
                    reloadTick += 1
                } catch (e: Exception) {
                    // On failure the sheet stays open and the message becomes the error passed to
                    // CalendarContent.
                    errorText = e.userMessage
                }
            },
            onUnblock = {
                try {
                    // Unblocking sends a DELETE with the date in the query string; success and
                    // failure are handled the same way as blocking.
                    Api.send("/availability/blocked?date=$d", "DELETE")
                    openDay = null
                    reloadTick += 1
                } catch (e: Exception) {
                    errorText = e.userMessage
                }
            },
        )
    }
    // The draft is cleared only by onDismiss, so onDone just reloads the month while the sheet
    // stays. Both lambdas are remembered, so the same instances are passed on every recomposition.
    draft?.let { dr ->
        EntrySheet(
            draft = dr,
            onDone = remember { { reloadTick += 1 } },
            onDismiss = remember { { draft = null } },
        )
    }
}

// Turns a raw response body into T: Unit needs no body, a blank body becomes an
// empty JSON object (or is decoded from "[]" for a list and "{}" for any other type).
private inline fun <reified T> decodeBody(api: Api, body: ByteArray, deserializer: DeserializationStrategy<T>): T {
    // Unit is checked first, so a request with no expected result never reads the body.
    if (T::class == Unit::class) {
        @Suppress("UNCHECKED_CAST")
        return Unit as T
    }
    val text = body.decodeToString()
    if (text.isNotBlank()) {
        return api.json.decodeFromString(deserializer, text)
    }
    // T::class is erased to List for any list type, so the lists that load asks for land here and
    // an empty body decodes as an empty list.
    if (List::class.java.isAssignableFrom(T::class.java)) return api.json.decodeFromString(deserializer, "[]")
    // Only JSON element types get an empty object directly; every other type that is not a list
    // must be decodable from "{}".
    return if (T::class != JsonElement::class && T::class != JsonObject::class) {
        // Other types are decoded from "{}", which succeeds only if the deserializer accepts an
        // object with no fields; otherwise the decode throws to the caller.
        api.json.decodeFromString(deserializer, "{}")
    } else {
        // JsonElement and JsonObject get an empty JsonObject built directly instead of parsed.
        @Suppress("UNCHECKED_CAST")
        JsonObject(emptyMap()) as T
    }
}

// Loads calendar entries, bookings and blocked dates for the visible grid of the month.
// Entry failures are reported as an error; bookings and blocked dates fall back to empty lists.
internal suspend fun load(
    entries: MutableState<List<CalendarEntry>?>,
    error: MutableState<String?>,
    bookings: MutableState<List<Booking>>,
    blocked: MutableState<List<BlockedDate>>,
    loadedKey: MutableState<String?>,
    cursor: MonthCursor
) {
    // The range covers every key in the cursor's grid, so days of neighbouring months shown in the
    // grid are fetched too; the first and last keys become the from and to values.
    val grid = cursor.grid
    val from = grid.first()
    val to = grid.last()

    // Entries are fetched first and alone decide the error text: success clears an earlier error,
    // failure stores the message and shows an empty month instead of leaving null.
    try {
        val body = Api.request("/calendar-entries?from=$from&to=$to", "GET", null)
        entries.value = decodeBody(Api, body, ListSerializer(CalendarEntry.serializer()))
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage
        entries.value = emptyList()
    }

    // Bookings and blocked dates are requested one after another; a failure in either yields an
    // empty list and leaves the error text untouched.
    val bookingsResult = runCatching {
        val body = Api.request("/bookings?from=$from&to=$to", "GET", null)
        decodeBody(Api, body, ListSerializer(Booking.serializer()))
    }
    bookings.value = bookingsResult.getOrNull() ?: emptyList()

    val blockedResult = runCatching {
        val body = Api.request("/availability/blocked?from=$from&to=$to", "GET", null)
        decodeBody(Api, body, ListSerializer(BlockedDate.serializer()))
    }
    blocked.value = blockedResult.getOrNull() ?: emptyList()

    // Written last, so this key matches the cursor only after all three lists for that month are
    // in place.
    loadedKey.value = cursor.key
}

private fun reload(reloadTick: MutableIntState) {
    reloadTick.intValue = reloadTick.intValue + 1
}

// Moves the visible month by delta months and resets the drag offset.
internal fun shift(
    forward: MutableState<Boolean>,
    month: MutableState<MonthCursor>,
    dragOffset: MutableFloatState,
    delta: Int
) {
    // Any positive delta slides forward; zero or a negative delta slides backward. The offset is
    // zeroed so the new month is drawn without the finger offset.
    forward.value = delta > 0
    month.value = month.value.shifted(delta)
    dragOffset.floatValue = 0f
}

// Jumps straight to the given month; nothing happens if it is already shown.
internal fun jump(
    month: MutableState<MonthCursor>,
    forward: MutableState<Boolean>,
    dragOffset: MutableFloatState,
    target: MonthCursor
) {
    if (target == month.value) return
    // Direction comes from MonthCursor ordering: a later month slides forward, an earlier one
    // backward.
    forward.value = target > month.value
    month.value = target
    dragOffset.floatValue = 0f
}

/** Pretvori vneseni kratek datum ("27. 6.") v mesec in ga izbere. */
internal fun findDay(
    focus: FocusManager,
    dayInput: String,
    setFoundDay: (String?) -> Unit,
    cursor: MutableState<MonthCursor>,
    forward: MutableState<Boolean>,
    offset: MutableFloatState,
) {
    // Iz vnosa vzamemo vse številke: dan, mesec in po želji leto.
    val parts = dayInput.split(Regex("[^0-9]+")).filter { it.isNotEmpty() }.mapNotNull { it.toIntOrNull() }
    // Fewer than two numbers, or a day outside 1..31 or a month outside 1..12, clears the found day
    // and leaves the cursor and slide direction as they were.
    if (parts.size < 2 || parts[0] !in 1..31 || parts[1] !in 1..12) {
        // Clearing the found day first means a bad entry never leaves an older match highlighted.
        setFoundDay(null)
        return
    }
    val today = MonthCursor.now()
    // A third number under 100 is read as a two-digit year, so "1. 3. 25" gives 2025; larger
    // numbers are taken as the full year.
    var year = when {
        parts.size >= 3 -> if (parts[2] < 100) 2000 + parts[2] else parts[2]
        else -> today.year
    }
    // Brez leta datum, ki je že minil, pomeni prihodnje leto.
    if (parts.size < 3) {
        val key = "%04d-%02d-%02d".format(year, parts[1], parts[0])
        // A key that sorts before todayKey() as a string moves the date one year ahead; a date
        // equal to today keeps the current year.
        if (key < todayKey()) year += 1
    }
    // The found day is the normalized key. For example, "27. 6." entered on 2024-07-01 becomes
    // "2025-06-27".
    setFoundDay("%04d-%02d-%02d".format(year, parts[1], parts[0]))
    // Focus is cleared so the search field lets go before the grid moves to the found month.
    focus.clearFocus()
    // jump does nothing when that month is already shown, but the found day has still been updated
    // above.
    jump(cursor, forward, offset, MonthCursor(year, parts[1]))
}

/** Počisti izbiro in odpre osnutek vnosa za izbrani dan. */
private fun onDayPicked(
    key: String,
    setSelectedKey: (String?) -> Unit,
    setDraft: (EntryDraft) -> Unit,
) {
    setSelectedKey(null)
    setDraft(EntryDraft.range(key, key))
}

@Composable
internal fun MonthBar(cursor: MonthCursor, onPrev: () -> Unit, onNext: () -> Unit) {
    // Two equally weighted spacers keep the month pill and title centred between the arrow
    // buttons.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ArrowButton(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, "Prejšnji mesec", onPrev)
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The month number sits in an accent pill next to the cursor's title.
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
    // 40 dp circular touch target around a 26 dp icon; the description becomes the icon's content
    // description for accessibility.
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, modifier = Modifier.size(26.dp), tint = AppTheme.accent)
    }
}

// Pill-shaped year selector; the selected year gets the accent background and a bolder label.
@Composable
internal fun YearButton(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple stays inside the pill; horizontal padding is zero,
    // so the width comes only from the caller's modifier.
    Box(
        modifier
            .clip(CircleShape)
            .background(if (selected) AppTheme.accent else androidx.compose.ui.graphics.Color.Transparent, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label, color = if (selected) AppTheme.ink else AppTheme.mist,
            softWrap = false, maxLines = 1,
            style = T.subheadline.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        )
    }
}

@Composable
internal fun WeekdayRow() {
    // Labels start on Monday and use equal weights with the same 1 dp spacing as the seven day
    // columns, so they line up over the cells.
    Column(Modifier.fillMaxWidth().background(AppTheme.nightSoft)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
            for (d in listOf("Pon", "Tor", "Sre", "Čet", "Pet", "Sob", "Ned")) {
                Text(
                    d, modifier = Modifier.weight(1f).padding(horizontal = 0.dp, vertical = 6.dp),
                    color = AppTheme.mist, textAlign = TextAlign.Center, style = T.caption2
                )
            }
        }
        // 1 dp hairline separating the labels from the grid.
        Box(Modifier.fillMaxWidth().height(1.dp).background(AppTheme.hairline))
    }
}

@Composable
internal fun MonthGrid(
    cursor: MonthCursor,
    data: MonthData,
    selection: DaySelection?,
    offsetX: Float,
    forward: Boolean,
    onTap: (String) -> Unit,
    onSelectStart: (DaySelection) -> Unit,
    onSelectEnd: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: (Int) -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    // Measured size of the grid box in pixels; it stays zero until the first layout pass, and hit
    // returns null until then.
    var boxSizePx by remember { mutableStateOf(IntSize.Zero) }
    // pointerInput(Unit) starts its gesture loop once and never restarts, so the grid and every
    // callback are read through rememberUpdatedState to see current values.
    val grid by rememberUpdatedState(cursor.grid)
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnSelectStart by rememberUpdatedState(onSelectStart)
    val currentOnSelectEnd by rememberUpdatedState(onSelectEnd)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)

    Box(
        Modifier
            .fillMaxWidth()
            .clipToBounds()
            .onSizeChanged { boxSizePx = it }
            .pointerInput(Unit) {
                val gapPx = 1.dp.toPx()
                val cellHeightPx = CELL_HEIGHT.toPx()
                val slop = viewConfiguration.touchSlop
                // A finger that moves farther than 16 dp from the down point no longer counts as a
                // tap or a long press.
                val tapMovePx = 16.dp.toPx()
                // A horizontal drag must end at least 60 dp from its start to change the month.
                val horizontalSlopPx = 60.dp.toPx()
                awaitEachGesture {
                    // Datum celice pod točko dotika, ali null, dokler mreža še ni izmerjena.
                    fun hit(pos: Offset): String? {
                        if (boxSizePx.width == 0) return null
                        // Seven cells share the width with six 1 dp gaps, so cell width plus one
                        // gap is (width + gap) / 7. With a 699 px box and a 1 px gap the column
                        // stride is 100 px.
                        val cellWidth = (boxSizePx.width + gapPx) / 7f
                        val col = (pos.x / cellWidth).toInt().coerceIn(0, 6)
                        // Rows step by cell height plus gap and are clamped to the six rows; at 1
                        // px per dp a point at (250, 150) falls in column 2, row 2 (150 / 69),
                        // which is grid index 16.
                        val row = (pos.y / (cellHeightPx + gapPx)).toInt().coerceIn(0, 5)
                        return grid.getOrNull(row * 7 + col)
                    }

                    val down = awaitFirstDown()
                    val startId = down.id
                    val startDate = hit(down.position)
                    // Intent starts undecided; once movement passes touch slop it becomes a drag
                    // if the x offset is larger, otherwise tap or selection. A drag stays a drag
                    // for the rest of the gesture.
                    var intent = 0 // 0 = ugibam, 1 = tap/selekcija, 2 = zaporeden drag
                    var selecting = false
                    var moved = false
                    var totalDx = 0f
                    // Consuming the down marks it as handled for other pointer input handlers.
                    down.consume()

                    while (true) {
                        val event = awaitPointerEvent()
                        // The loop ends when the first finger lifts or no longer appears in an
                        // event; later fingers are ignored.
                        val pointer = event.changes.firstOrNull { it.id == startId } ?: break
                        if (pointer.changedToUp()) break

                        // In drag mode only the x offset from the down point is reported, and only
                        // when it changed; vertical movement is ignored and every change is
                        // consumed.
                        if (intent == 2) {
                            val dx = pointer.position.x - down.position.x
                            if (dx != totalDx) {
                                totalDx = dx
                                currentOnDrag(totalDx)
                            }
                            pointer.consume()
                            continue
                        }

                        val offsetX = pointer.position.x - down.position.x
                        val offsetY = pointer.position.y - down.position.y
                        // The slop test runs only while intent is undecided and no selection has
                        // started, so a long-press selection never turns into a drag.
                        if (intent == 0 && !selecting && (
                                abs(offsetX) > slop ||
                                    abs(offsetY) > slop
                                )
                        ) {
                            if (abs(offsetX) > abs(offsetY)) {
                                intent = 2
                                totalDx = offsetX
                                currentOnDrag(totalDx)
                                pointer.consume()
                                continue
                            }
                            // Vertical movement past slop fixes the gesture as tap or selection,
                            // so it cannot become a month drag later.
                            intent = 1
                        }
                        // Squared distances avoid a square root: beyond 16 dp in any direction the
                        // gesture is no longer a tap and cannot start a selection.
                        if (offsetX * offsetX + offsetY * offsetY > tapMovePx * tapMovePx) moved = true

                        if (!selecting && startDate != null && !moved) {
                            // Hold time is measured between the down and each later pointer event,
                            // so the selection starts on the first event that arrives after the
                            // long-press timeout.
                            val elapsed = pointer.uptimeMillis - down.uptimeMillis
                            if (elapsed >= viewConfiguration.longPressTimeoutMillis) {
                                selecting = true
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                // A selection begins as the single pressed day, with a long-press
                                // haptic.
                                currentOnSelectStart(DaySelection(startDate, startDate))
                            }
                        }
                        if (selecting && startDate != null) {
                            // Each move extends the range from the pressed day to the day under
                            // the finger; points outside the grid clamp to an edge cell, and a
                            // null hit keeps the previous range.
                            hit(pointer.position)?.let { currentOnSelectStart(DaySelection(startDate, it)) }
                            pointer.consume()
                        }
                    }

                    if (intent == 2) {
                        // Swiping left by at least 60 dp gives step 1, swiping right gives -1,
                        // anything shorter gives 0; a final totalDx of -80 dp reports 1.
                        val step = when {
                            totalDx <= -horizontalSlopPx -> 1
                            totalDx >= horizontalSlopPx -> -1
                            else -> 0
                        }
                        // Called for every finished drag, including step 0.
                        currentOnDragEnd(step)
                        return@awaitEachGesture
                    }
                    if (selecting) {
                        currentOnSelectEnd()
                        return@awaitEachGesture
                    }
                    // A lift after moving beyond 16 dp without a drag or selection is dropped
                    // rather than reported as a tap.
                    if (moved) return@awaitEachGesture
                    if (startDate != null) {
                        // A tap is reported only when the down landed on a cell with a known key.
                        currentOnTap(startDate)
                    }
                }
            },
    ) {
        // translationX moves the shown month with the finger while AnimatedContent handles month
        // changes; with forward true the new month enters from the right and the old one leaves to
        // the left.
        AnimatedContent(
            targetState = cursor,
            modifier = Modifier.graphicsLayer { translationX = offsetX },
            transitionSpec = {
                slideInHorizontally(tween(250, easing = FastOutSlowInEasing)) { if (forward) it else -it } togetherWith
                        slideOutHorizontally(tween(250, easing = FastOutSlowInEasing)) { if (forward) -it else it }
            },
            label = "mesec",
        ) { shownCursor ->
            MonthCells(shownCursor, data, selection)
        }
    }
}

// Six weeks of seven day cells each.
@Composable
private fun MonthCells(
    cursor: MonthCursor,
    data: MonthData,
    selection: DaySelection?,
) {
    // The grid must hold at least 42 keys, one per cell, since grid[i] is read for every index.
    val grid = cursor.grid
    // Read once here so every cell compares against the same today key.
    val today = todayKey()

    // Grid jerca: hairline teče med celicami, ozadje zapolni vrzeli.
    Column(
        Modifier.fillMaxWidth().background(AppTheme.hairline),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        for (r in 0 until 6) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                for (col in 0 until 7) {
                    val i = r * 7 + col
                    // previousDateKey is the key just before this cell in grid order, so for
                    // column 0 it is the last cell of the row above, and null for the first cell.
                    val key = grid[i]
                    // inMonth checks that the cell key starts with the cursor key; cells of
                    // neighbouring months get only a background and the selection overlay.
                    DayCell(
                        dateKey = key,
                        index = col,
                        previousDateKey = grid.getOrNull(i - 1),
                        inMonth = key.startsWith(cursor.key),
                        isToday = key == today,
                        data = data,
                        isSelected = selection?.contains(key) == true,
                        modifier = Modifier.weight(1f).height(CELL_HEIGHT),
                    )
                }
            }
        }
    }
}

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
    // Bookings count only for days inside the shown month.
    val hasBooking = inMonth && !data.bookingsByDay[dateKey].isNullOrEmpty()
    val entries = data.entriesByDay[dateKey].orEmpty()
    // Summary mode replaces the chips with a short text when the day has entries or is blocked but
    // has no booking.
    val shouldUseSummary = inMonth && !hasBooking && (entries.isNotEmpty() || blocked != null)
    // Ids of entries on the previous grid day, used to tell which entries continue from that day.
    val previousIds = previousDateKey?.let { key ->
        data.entriesByDay[key].orEmpty().map { it.id }.toSet()
    } ?: emptySet()
    // Entries carried over from the previous day are repeated only at the start of a week row or a month.
    val visibleEntries = entries.filter {
        index == 0 || !previousIds.contains(it.id) || dateKey.endsWith("-01")
    }
    // A blocked day always reads "Zaprto"; otherwise the visible entry labels are joined with
    // commas.
    val summaryText = if (blocked != null) {
        "Zaprto"
    } else {
        visibleEntries.joinToString(", ") { entryLabel(it) }
    }
    // Today and booked days draw the number in ink over their coloured circle or background;
    // summary days dim it and other days draw it white.
    val foregroundColor = when {
        !isToday && !hasBooking && shouldUseSummary -> AppTheme.mist.copy(alpha = 0.45f)
        !isToday && !hasBooking -> Color.White
        else -> AppTheme.ink
    }
    // Order settles overlaps: outside the month wins, then a booking, then a block, so a booked
    // day that is also blocked shows the accent colour.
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
        if (inMonth) {
            Column(
                modifier = Modifier.fillMaxSize().padding(3.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Today gets an accent circle, or a faint ink circle when the cell is already
                    // accent because of a booking.
                    Box(modifier = Modifier.size(24.dp).background(if (isToday) { if (hasBooking) AppTheme.ink.copy(alpha = 0.15f) else AppTheme.accent } else Color.Transparent, CircleShape), contentAlignment = Alignment.Center) {
                        // takeLast(2) keeps the day digits and trimStart drops a leading zero, so
                        // "2025-06-07" shows 7.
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
            // The +N counter appears only in chip mode and only when MonthData reports hidden
            // items for the day.
            val hidden = if (shouldUseSummary) 0 else data.hiddenCount(dateKey)
            if (hidden > 0) Text("+$hidden", modifier = Modifier.align(Alignment.BottomEnd).padding(3.dp), color = if (hasBooking) AppTheme.ink else AppTheme.mist, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        // Selection is drawn last as a translucent accent overlay with a border, covering the
        // cell's content, also on cells outside the month.
        if (isSelected) Box(modifier = Modifier.fillMaxSize().background(AppTheme.accent.copy(alpha = 0.18f)).border(1.dp, AppTheme.accent))
    }
}

@Composable
private fun ChipView(chip: DayChip, selected: Boolean) {
    // selected is the cell's hasBooking flag passed from DayCell.
    when (chip) {
        is DayChip.Blocked ->
            ChipLabel(
                text = "Zasedeno",
                color = AppTheme.red,
                selected = false,
            )

        is DayChip.Event -> {
            // A booking without a client shows the generic "Dogodek" label.
            val name = chip.booking.client?.name ?: "Dogodek"
            if (selected) {
                // Ime v izbranem dnevu se razporedi v najvec dve vrstici,
                // predolgo pa se skrajsa z Ellipsis.
                Text(
                    text = name,
                    color = AppTheme.ink,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp),
                )
            } else {
                // In a cell without a booking the event chip is drawn solid in the accent colour.
                ChipLabel(name, AppTheme.accent, selected = true)
            }
        }

        is DayChip.Entry ->
            ChipLabel(
                // Besedilo ima le kos s showsTitle; nadaljevanja ponovijo
                // barvo brez besedila.
                text = if (chip.shape.showsTitle) entryLabel(chip.entry) else "",
                color = if (chip.entry.color == CalendarColor.ACCENT) AppTheme.mist
                    else chip.entry.color.tint,
                selected = false,
                shape = chip.shape,
            )

        is DayChip.Empty -> Spacer(Modifier.height(13.dp))
    }
}

@Composable
private fun ChipLabel(
    text: String,
    color: Color,
    selected: Boolean,
    shape: ChipShape = ChipShape.single,
) {
    // Zategnjen obseg: kos je polno zaobljen, kje se stika, pa ravno.
    val radius = 3.dp
    // Only the ends that roundsLeading or roundsTrailing asks for get the 3 dp radius, so joined
    // pieces of a multi-day entry meet with square corners.
    val leadingRadius = if (shape.roundsLeading) radius else 0.dp
    val trailingRadius = if (shape.roundsTrailing) radius else 0.dp
    val corners = RoundedCornerShape(
        topStart = leadingRadius,
        bottomStart = leadingRadius,
        topEnd = trailingRadius,
        bottomEnd = trailingRadius,
    )
    // Unselected chips put the colour at 32 % alpha behind text lerped 35 % toward white; selected
    // chips are solid with ink text.
    Box(
        modifier = Modifier
            // Kos, ki se stika z levim sosedom, sega 7 dp cez levo mejo.
            .extendLeft(if (shape.joinsLeft) 7.dp else 0.dp)
            .fillMaxWidth()
            .heightIn(min = 16.dp)
            .background(
                color = if (selected) color else color.copy(alpha = 0.32f),
                shape = corners,
            )
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = if (selected) AppTheme.ink else lerp(color, Color.White, 0.35f),
            fontSize = 9.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

// Izmeri vsebino za `amount` sirse in jo premakne za toliko v levo.
private fun Modifier.extendLeft(amount: Dp): Modifier =
    if (amount == 0.dp) this else layout { measurable, constraints ->
        val px = amount.roundToPx()
        // With a bounded width both limits grow by px, so with amount 7 dp at density 2 a 100 px
        // slot measures the child up to 114 px; unbounded constraints are used as they are.
        val placeable = measurable.measure(
            if (constraints.hasBoundedWidth)
                constraints.copy(
                    minWidth = constraints.minWidth + px,
                    maxWidth = constraints.maxWidth + px,
                )
            else constraints
        )
        // The reported width removes the extra px again, never below minWidth, and the child is
        // placed px to the left so it reaches into the previous cell.
        layout(max(placeable.width - px, constraints.minWidth), placeable.height) {
            placeable.place(-px, 0)
        }
    }

/* ----- Celica dneva ----- */

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DayStatus(day: String, loaded: Boolean, data: MonthData, onClick: () -> Unit) {
    // Created before the loading check, so this remember call runs on every composition.
    val requester = remember { BringIntoViewRequester() }

    // Until the month is loaded only a loading row is shown, and the scroll effect below does not
    // run.
    if (!loaded) {
        LoadingRow()
        return
    }

    // če datuma ni mogoče prebrati ali oblikovati, ostane surov niz dneva
    val label = runCatching { SL.longDate(LocalDate.parse(day)) }.getOrDefault(day)
    val bookings = data.bookingsByDay[day] ?: emptyList()
    val blocked = data.blockedByDay[day]
    val events = data.entriesByDay[day] ?: emptyList()
    // Busy means a booking or a block; calendar entries alone leave the day free.
    val booked = bookings.isNotEmpty() || blocked != null

    // ob obisku scrollni ta dan v vidno polje
    LaunchedEffect(day) {
        requester.bringIntoView()
    }

    // The requester sits on the card, so bringIntoView scrolls the whole card into view inside its
    // scrolling parent.
    val cardMod = Modifier
        .bringIntoViewRequester(requester)
        .clip(AppTheme.cardShape)
        .clickable(onClick = onClick)
        .brarovelCard(padding = 14.dp)

    Row(
        modifier = cardMod.semantics {
            contentDescription = "$label: ${if (booked) "zaseden" else "prost"}"
        },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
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

// Small state setters and state readers that the calendar screen uses to update and read
// its remembered values.

private fun setBlockedDates(state: MutableState<List<BlockedDate>>, list: List<BlockedDate>) { state.value = list }

/**
 * Each setter writes its argument into the given state, which recomposes whatever reads that
 * state.
 */
private fun setFirstText(state: MutableState<String>, s: String) { state.value = s }

private fun setSecondText(state: MutableState<String>, s: String) { state.value = s }

internal fun setThirdText(state: MutableState<String>, s: String) { state.value = s }

internal fun setEntryDraft(state: MutableState<EntryDraft?>, draft: EntryDraft?) { state.value = draft }

internal fun setDaySelection(state: MutableState<DaySelection?>, selection: DaySelection?) { state.value = selection }

internal fun setScrollFraction(state: MutableFloatState, f: Float) { state.floatValue = f }

internal fun setFourthText(state: MutableState<String>, s: String) { state.value = s }

internal fun setFifthText(state: MutableState<String>, s: String) { state.value = s }

private fun setMonthIndex(state: MutableIntState, i: Int) { state.intValue = i }

/**
 * Each reader returns the State's current value, so a lambda held through rememberUpdatedState is
 * the latest one at call time.
 */
private fun monthGridLabels(state: State<List<String>>): List<String> = state.value

internal fun monthGridOnText(state: State<(String) -> Unit>): (String) -> Unit = state.value

internal fun monthGridOnSelection(state: State<(DaySelection) -> Unit>): (DaySelection) -> Unit = state.value

internal fun monthGridOnAction(state: State<() -> Unit>): () -> Unit = state.value

internal fun monthGridOnFraction(state: State<(Float) -> Unit>): (Float) -> Unit = state.value

internal fun monthGridOnIndex(state: State<(Int) -> Unit>): (Int) -> Unit = state.value
