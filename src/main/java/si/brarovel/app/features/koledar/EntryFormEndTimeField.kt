/*
 * Edits the end time as a string, storing each value the time field reports in the state
 * unchanged.
 */
package si.brarovel.app.features.koledar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import si.brarovel.app.core.ui.TimeField

@Composable
fun EntryFormEndTimeField(endTime: MutableState<String>) {
    TimeField(
        value = endTime.value,
        onChange = { newTime -> endTime.value = newTime },
    )
}
