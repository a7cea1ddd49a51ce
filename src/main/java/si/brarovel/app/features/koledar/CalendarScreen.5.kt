package si.brarovel.app.features.koledar

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
private fun MonthGrid(
    cursor: MonthCursor,
    data: MonthData,
    selection: DaySelection,
    offsetX: Float,
    forward: Boolean,
    onTap: (String) -> Unit,
    onSelectStart: (DaySelection) -> Unit,
    onSelectEnd: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: (Int) -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    var boxSizePx by remember { mutableStateOf(IntSize.Zero) }
    // pointerInput(Unit) never restarts, so the gesture loop reads the grid and callbacks through
    // updated state to see the latest values instead of the first composition's.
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
                val tapMovePx = 16.dp.toPx()
                val horizontalSlopPx = 60.dp.toPx()
                awaitEachGesture {
                    // Datum celice pod točko dotika, ali null, dokler mreža še ni izmerjena.
                    fun hit(pos: Offset): String? {
                        if (boxSizePx.width == 0) return null
                        // Seven cells share six gaps, so adding one gap and dividing by seven
                        // gives the cell-plus-gap pitch, e.g. (699 + 1) / 7 = 100 px.
                        val cellWidth = (boxSizePx.width + gapPx) / 7f
                        // Clamping maps touches past the edges to the outer column and row, so the
                        // grid is read as at most 6 rows of 7.
                        val col = (pos.x / cellWidth).toInt().coerceIn(0, 6)
                        val row = (pos.y / (cellHeightPx + gapPx)).toInt().coerceIn(0, 5)
                        return grid.getOrNull(row * 7 + col)
                    }

                    val down = awaitFirstDown()
                    val startId = down.id
                    val startDate = hit(down.position)
                    var intent = 0 // 0 = ugibam, 1 = tap/selekcija, 2 = zaporeden drag
                    var selecting = false
                    var moved = false
                    var totalDx = 0f
                    down.consume()

                    while (true) {
                        val event = awaitPointerEvent()
                        // The gesture ends when the starting pointer is absent from an event, not
                        // only when it lifts.
                        val pointer = event.changes.firstOrNull { it.id == startId } ?: break
                        if (pointer.changedToUp()) break

                        if (intent == 2) {
                            val dx = pointer.position.x - down.position.x
                            // The drag callback fires only when the horizontal offset actually
                            // changes.
                            if (dx != totalDx) {
                                totalDx = dx
                                currentOnDrag(totalDx)
                            }
                            pointer.consume()
                            continue
                        }

                        val offsetX = pointer.position.x - down.position.x
                        val offsetY = pointer.position.y - down.position.y
                        // Direction is decided once, on the first move past touch slop; once a
                        // long press has started selection, horizontal movement no longer becomes
                        // a page drag.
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
                            intent = 1
                        }
                        // Movement beyond a 16 dp radius stops a long press from arming and
                        // suppresses the tap.
                        if (offsetX * offsetX + offsetY * offsetY > tapMovePx * tapMovePx) moved = true

                        if (!selecting && startDate != null && !moved) {
                            // Elapsed time is checked only when a pointer event arrives, so
                            // selection begins on the first event after the timeout.
                            val elapsed = pointer.uptimeMillis - down.uptimeMillis
                            if (elapsed >= viewConfiguration.longPressTimeoutMillis) {
                                selecting = true
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                currentOnSelectStart(DaySelection(startDate, startDate))
                            }
                        }
                        if (selecting && startDate != null) {
                            hit(pointer.position)?.let { currentOnSelectStart(DaySelection(startDate, it)) }
                            pointer.consume()
                        }
                    }

                    if (intent == 2) {
                        // Dragging left by at least 60 dp gives 1 (next month), right gives -1,
                        // anything shorter gives 0; at density 2 the threshold is 120 px.
                        val step = when {
                            totalDx <= -horizontalSlopPx -> 1
                            totalDx >= horizontalSlopPx -> -1
                            else -> 0
                        }
                        currentOnDragEnd(step)
                        return@awaitEachGesture
                    }
                    if (selecting) {
                        currentOnSelectEnd()
                        return@awaitEachGesture
                    }
                    // A moved gesture that was neither a drag nor a selection produces no tap.
                    if (moved) return@awaitEachGesture
                    if (startDate != null) {
                        currentOnTap(startDate)
                    }
                }
            },
    ) {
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

private val CELL_HEIGHT = 68.dp
