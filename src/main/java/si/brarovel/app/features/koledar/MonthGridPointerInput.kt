/*
 * Turns one touch gesture on a seven-by-six month grid into a tap, a horizontal swipe or a
 * long-press range selection, and reports each through callbacks read from State at the moment
 * they are called. After the first down, a loop follows only that pointer, and the mode decides
 * how each move or release is handled. dayAt maps a point to the grid's day string for taps and
 * selection. If the loop is left because that pointer's change is missing, a started swipe is
 * reported with zero and a selection is cleared.
 */
package si.brarovel.app.features.koledar

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/**
 * Pointer handling for the month grid. Combines the horizontal swipe, long-press + drag
 * for the selection and the day tap into a single pointer input.
 */
internal suspend fun AwaitPointerEventScope.monthGridPointerInput(
    haptics: HapticFeedback,
    swipeThreshold: Float,
    slop: Float,
    swipeStart: Float,
    gap: Float,
    cellHeight: Float,
    size: MutableState<IntSize>,
    grid: State<List<String?>>,
    select: State<(DaySelection?) -> Unit>,
    tap: State<(String) -> Unit>,
    dragEnd: State<(Int) -> Unit>,
    selectEnd: State<() -> Unit>,
    drag: State<(Float) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downTime = System.currentTimeMillis()
    var mode = 0            // 0 - tap, 1 - swipe, 2 - selection, 3 - given up
    var total = Offset.Zero
    var selection: DaySelection? = null
    var finished = false
    while (true) {
        // The 300 ms long-press window is counted only while still undecided; an event at 120 ms
        // leaves 180 ms for the next wait, while other modes wait without a limit.
        val waitMs = if (mode == 0) 300 - (System.currentTimeMillis() - downTime) else null
        val event =
            if (waitMs == null) awaitPointerEvent()
            else if (waitMs > 0) withTimeoutOrNull(waitMs) { awaitPointerEvent() }
            else null
        // A null event means the window ran out with no release or decisive move, so the press
        // counts as held.
        if (event == null) {
            // Having held, we start dragging the selection.
            val iso = dayAt(
                down.position.x, down.position.y,
                gap, cellHeight, size.value, grid.value,
            )
            if (iso != null) {
                selection = DaySelection(iso, iso)
                select.value(selection)
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                mode = 2
            } else {
                // A hold outside the grid, or before it is measured, ends the gesture without any
                // callback.
                finished = true; break
            }
            continue
        }
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            when (mode) {
                0 -> dayAt(change.position.x, change.position.y, gap, cellHeight, size.value, grid.value)
                    ?.let { tap.value(it) }
                // A swipe left beyond the threshold gives 1 and a swipe right gives -1; with total
                // (-90, 20) and a threshold of 60 the result is 1, and a short or mostly vertical
                // swipe gives 0.
                1 -> dragEnd.value(
                    if (abs(total.x) > swipeThreshold && abs(total.x) > abs(total.y))
                        if (total.x < 0) 1 else -1 else 0,
                )
                2 -> selectEnd.value()
            }
            finished = true; break
        }
        val delta = change.positionChange()
        total += delta
        if (mode == 0) {
            if (!change.isConsumed) {
                // Horizontal movement wins only past the larger of slop and swipeStart and only
                // when it exceeds the vertical movement; vertical movement past slop gives up the
                // gesture.
                if (abs(total.x) > maxOf(slop, swipeStart) && abs(total.x) > abs(total.y)) {
                    change.consume(); drag.value(total.x); mode = 1
                } else if (abs(total.y) > slop) {
                    mode = 3
                }
            } else {
                // Another handler already consumed the change - gives up the tap.
                mode = 3
            }
            if (mode == 3) { finished = true; break }
            continue
        }
        when (mode) {
            1 -> { change.consume(); drag.value(total.x) }
            2 -> {
                change.consume()
                dayAt(change.position.x, change.position.y, gap, cellHeight, size.value, grid.value)
                    ?.let {
                        val current = selection
                        // Only a change of the end day is reported, so moving within one cell
                        // makes no repeated calls.
                        if (current != null && it != current.to) {
                            selection = current.copy(to = it)
                            select.value(selection)
                        }
                    }
            }
        }
    }
    // Reached without finished only through the break on the missing pointer change.
    if (!finished) {
        if (mode == 1) dragEnd.value(0)
        if (mode == 2) select.value(null)
    }
}

/** Datum celice pod točko (x, y), ali null, dokler mreža še ni izmerjena. */
private fun dayAt(x: Float, y: Float, gap: Float, cellHeight: Float, size: IntSize, grid: List<String?>): String? {
    if (size.width == 0) return null
    // Seven cells share six gaps, so one gap is added before dividing by seven.
    val cellWidth = (size.width + gap) / 7f
    val col = (x / cellWidth).toInt().coerceIn(0, 6)
    // Rows are clamped to 0..5, so points below the last row map to it.
    val row = (y / (cellHeight + gap)).toInt().coerceIn(0, 5)
    // getOrNull returns null past the end of the list as well as for null cells.
    return grid.getOrNull(row * 7 + col)
}
