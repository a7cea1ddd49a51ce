package si.brarovel.app.features.koledar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import si.brarovel.app.core.ui.TimeField

@Composable
fun EntryFormEndTimeField(endTime: MutableState<String>) {
    // With the 18:00 start default, this 22:00 default gives a four-hour span.
    TimeField(
        value = endTime.value,
        onChange = { newTime -> endTime.value = newTime },
        defaultTime = "22:00",
    )
}
