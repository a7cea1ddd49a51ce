package si.brarovel.app.features.koledar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import si.brarovel.app.core.ui.TimeField

@Composable
fun EntryFormStartTimeField(startTime: MutableState<String>) {
    // Time is kept as a String; an empty one opens the picker at 18:00.
    TimeField(
        value = startTime.value,
        onChange = { newTime -> startTime.value = newTime },
    )
}
