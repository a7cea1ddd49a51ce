/*
 * Edits an entry's end date, offering no date earlier than the current start value.
 */
package si.brarovel.app.features.koledar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import si.brarovel.app.core.ui.DateField

@Composable
fun EntryFormEndDateField(
    end: MutableState<LocalDate>,
    start: MutableState<LocalDate>,
) {
    DateField(
        date = end.value,
        onChange = { newEnd ->
            if (newEnd != null) end.value = newEnd
        },
        minDate = start.value,
    )
}
