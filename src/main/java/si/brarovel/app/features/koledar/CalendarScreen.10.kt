package si.brarovel.app.features.koledar

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import si.brarovel.app.core.models.BlockedDate

// Small state setters and state readers that the calendar screen uses to update and read
// its remembered values.

private fun setBlockedDates(state: MutableState<List<BlockedDate>>, list: List<BlockedDate>) { state.value = list }

private fun setFirstText(state: MutableState<String>, s: String) { state.value = s }

private fun setSecondText(state: MutableState<String>, s: String) { state.value = s }

internal fun setThirdText(state: MutableState<String>, s: String) { state.value = s }

/**
 * Passing null clears the draft.
 */
internal fun setEntryDraft(state: MutableState<EntryDraft?>, draft: EntryDraft?) { state.value = draft }

internal fun setDaySelection(state: MutableState<DaySelection?>, selection: DaySelection?) { state.value = selection }

/**
 * floatValue stores the primitive directly, avoiding the boxing a Float value would need.
 */
internal fun setScrollFraction(state: MutableFloatState, f: Float) { state.floatValue = f }

internal fun setFourthText(state: MutableState<String>, s: String) { state.value = s }

internal fun setFifthText(state: MutableState<String>, s: String) { state.value = s }

/**
 * intValue likewise avoids boxing the index.
 */
private fun setMonthIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun monthGridLabels(state: State<List<String>>): List<String> = state.value

/**
 * Reads the lambda the state holds at call time, so a replaced callback is used instead of an
 * older one. A read during composition also subscribes the caller to changes.
 */
internal fun monthGridOnText(state: State<(String) -> Unit>): (String) -> Unit = state.value

internal fun monthGridOnSelection(state: State<(DaySelection) -> Unit>): (DaySelection) -> Unit = state.value

internal fun monthGridOnAction(state: State<() -> Unit>): () -> Unit = state.value

internal fun monthGridOnFraction(state: State<(Float) -> Unit>): (Float) -> Unit = state.value

internal fun monthGridOnIndex(state: State<(Int) -> Unit>): (Int) -> Unit = state.value
