/*
 * Wraps the end-date picker in a labeled field titled "Konec".
 */
package si.brarovel.app.features.koledar

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import si.brarovel.app.core.ui.LabeledField

@Composable
fun AnimatedVisibilityScope.EntryFormEndDateSection(
    end: MutableState<LocalDate>,
    start: MutableState<LocalDate>,
) {
    LabeledField(label = "Konec") {
        // Start is passed along only to set the earliest end date the picker allows.
        EntryFormEndDateField(end, start)
    }
}
