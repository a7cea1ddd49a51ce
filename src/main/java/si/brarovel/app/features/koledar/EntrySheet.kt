/*
 * Shows a full-screen form for creating or editing a calendar entry and writes the result to the
 * server through Api. EntrySheet titles the sheet by whether the draft carries an existing entry,
 * then hands off to EntryForm, which seeds its field state from the draft and keeps it keyed on
 * draft.id so a different draft starts fresh. Saving builds one CalendarEntryInput and sends it
 * with PATCH for an existing entry or POST for a new one; deleting is offered only for existing
 * entries. On success both actions call onDone and then onDismiss; on failure the sheet stays open
 * and shows the error text.
 */
package si.brarovel.app.features.koledar

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.time.LocalDate
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.CalendarColor
import si.brarovel.app.core.models.CalendarEntry
import si.brarovel.app.core.models.CalendarEntryInput
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.ToggleRow
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.brarovelCard

/**
 * The entry editor — a full-screen sheet with title, dates, times and optional
 * location/note/color/delete. The same sheet is used for creating a new entry and
 * for editing an existing one.
 */
@Composable
fun EntrySheet(
    draft: EntryDraft,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) =
    FullScreenSheet(title = if (draft.entry == null) "Nov vpis" else "Vpis", onDismiss = onDismiss) {
        EntryForm(draft, onDone, onDismiss)
    }

/**
 * Holds every field as local Compose state and only talks to the server when Shrani or Izbriši
 * vpis is pressed, so nothing is saved while the user types.
 */
@Composable
private fun EntryForm(
    draft: EntryDraft,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Requests run in this composition-bound scope, so they are cancelled if the form leaves
    // composition mid-request.
    val scope = rememberCoroutineScope()
    val entry = draft.entry
    // A draft whose from value does not parse as an ISO day falls back to today, and the end date
    // falls back to this same anchor.
    val anchor = remember(draft.id) { parseDay(draft.from) ?: LocalDate.now() }
    var title by remember(draft.id) { mutableStateOf(entry?.title ?: "") }
    val startDateState = remember(draft.id) { mutableStateOf(anchor) }
    val startDate by startDateState
    val endDateState = remember(draft.id) { mutableStateOf(parseDay(draft.to) ?: anchor) }
    val endDate by endDateState
    // Compares the raw strings; equal-length ISO day strings sort in calendar order, so a later to
    // than from opens the form with several days already turned on.
    var hasEnd by remember(draft.id) { mutableStateOf(draft.to > draft.from) }
    var allDay by remember(draft.id) { mutableStateOf(entry?.allDay ?: true) }
    var start by remember(draft.id) { mutableStateOf(entry?.startTime ?: "") }
    var end by remember(draft.id) { mutableStateOf(entry?.endTime ?: "") }
    var location by remember(draft.id) { mutableStateOf(entry?.location ?: "") }
    var note by remember(draft.id) { mutableStateOf(entry?.note ?: "") }
    var color by remember(draft.id) { mutableStateOf(entry?.color ?: CalendarColor.ACCENT) }
    // Unlike the fields, error and busy are not keyed on draft.id, so they survive a switch to
    // another draft in the same composition.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Trimmed length counts, so a title like " a " trims to "a", has length 1, and keeps the save
    // button disabled.
    val valid = title.trim().length >= 2

    fun save() {
        scope.launch {
            busy = true
            // Hidden values are dropped rather than sent: endDate becomes empty when several days
            // is off, and both times become empty for an all-day entry, even though the typed text
            // stays in state.
            val input =
                CalendarEntryInput(
                    title = title.trim(),
                    date = SL.isoDay(startDate),
                    endDate = if (hasEnd) SL.isoDay(endDate) else "",
                    allDay = allDay,
                    startTime = if (allDay) "" else start,
                    endTime = if (allDay) "" else end,
                    location = location,
                    note = note,
                    color = color,
                )
            try {
                if (entry != null) {
                    Api.send(
                        "/calendar-entries/${entry.id}",
                        "PATCH",
                        Api.json.encodeToJsonElement(CalendarEntryInput.serializer(), input),
                    )
                } else {
                    Api.send(
                        "/calendar-entries",
                        "POST",
                        Api.json.encodeToJsonElement(CalendarEntryInput.serializer(), input),
                    )
                }
                // onDone runs before onDismiss so the caller can refresh its data before the sheet
                // closes.
                onDone()
                onDismiss()
            } catch (e: Exception) {
                // The sheet stays open with its fields intact, so the user can correct the input
                // and press save again.
                error = e.userMessage
            } finally {
                // Runs after both success and failure, so the buttons are enabled again in either
                // case.
                busy = false
            }
        }
    }

    fun remove() {
        // For a new entry there is nothing to delete, so the call returns without launching a
        // request.
        val current = entry ?: return
        scope.launch {
            busy = true
            try {
                Api.send("/calendar-entries/${current.id}", "DELETE")
                onDone()
                onDismiss()
            } catch (e: Exception) {
                error = e.userMessage
            } finally {
                busy = false
            }
        }
    }

    PageScroll {
        Column(
            modifier = Modifier.brarovelCard(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            LabeledField(label = "Naslov") {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            LabeledField(label = "Datum") {
                // Keeps the end date from falling before the new start.
                EntryFormDateFields(startDateState, endDateState)
            }
            ToggleRow(
                title = "Več dni",
                checked = hasEnd,
                onCheckedChange = { hasEnd = it },
            )
            // Hiding the end-date section leaves endDateState untouched; whether it is sent is
            // decided only by hasEnd in save.
            AnimatedVisibility(visible = hasEnd) {
                EntryFormEndDateSection(endDateState, startDateState)
            }

            ToggleRow(title = "Cel dan", checked = allDay, onCheckedChange = { allDay = it })
            // The time fields are free text with an HH:mm hint; the form itself does not check
            // their format.
            AnimatedVisibility(visible = !allDay) {
                LabeledFieldRow {
                    LabeledField(label = "Od") {
                        OutlinedTextField(
                            value = start,
                            onValueChange = { start = it },
                            placeholder = { Text("HH:mm") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    LabeledField(label = "Do") {
                        OutlinedTextField(
                            value = end,
                            onValueChange = { end = it },
                            placeholder = { Text("HH:mm") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            LabeledField(label = "Kraj (neobvezno)") {
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            LabeledField(label = "Zapisek (neobvezno)") {
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    minLines = 3,
                    maxLines = 6,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            LabeledField(label = "Barva") {
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // One segment per CalendarColor constant; itemShape gets the index and count
                    // so that only the outer segments take rounded ends.
                    val swatches = CalendarColor.entries
                    swatches.forEachIndexed { index, swatch ->
                        SegmentedButton(
                            selected = color == swatch,
                            onClick = { color = swatch },
                            shape = SegmentedButtonDefaults.itemShape(index, swatches.size),
                            label = { Text(swatch.label) },
                        )
                    }
                }
            }

            error?.let { ErrorNote(it) }
            // Disabled while a request is in flight, which keeps a second tap from sending the
            // same entry twice.
            PrimaryButton(
                text = if (busy) "Shranjujem…" else "Shrani",
                onClick = { save() },
                enabled = valid && !busy,
            )
            // The delete button exists only when editing an existing entry, matching the guard in
            // remove.
            if (entry != null) {
                GhostButton(
                    text = "Izbriši vpis",
                    onClick = { remove() },
                    enabled = !busy,
                    destructive = true,
                )
            }
        }
    }
}

/** Two fields side by side, each given half of the width. */
@Composable
private fun LabeledFieldRow(content: @Composable () -> Unit) {
    Layout(content, Modifier.fillMaxWidth()) { measurables, constraints ->
        val gap = 12.dp.roundToPx()
        // Each child gets an equal share of the width left after the gaps; with 300 px available,
        // a 12 px gap and two children, each is (300 − 12) / 2 = 144 px wide.
        val width = (constraints.maxWidth - gap * (measurables.size - 1)) / measurables.size
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = width, maxWidth = width)) }
        // The row is as tall as its tallest child, and children are placed left to right, so the
        // second child of the example above starts at 144 + 12 = 156 px.
        layout(constraints.maxWidth, placeables.maxOf { it.height }) {
            placeables.forEachIndexed { i, p -> p.place(i * (width + gap), 0) }
        }
    }
}

/**
 * Any string LocalDate.parse rejects, such as an empty one, yields null instead of throwing, which
 * lets the callers above supply their fallback.
 */
private fun parseDay(iso: String): LocalDate? = runCatching { LocalDate.parse(iso) }.getOrNull()
