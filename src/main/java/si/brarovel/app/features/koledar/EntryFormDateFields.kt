package si.brarovel.app.features.koledar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import si.brarovel.app.core.ui.DateField

/** Polje za datum začetka. */
@Composable
fun EntryFormDateFields(
    start: MutableState<LocalDate>,
    end: MutableState<LocalDate>,
) {
    DateField(
        date = start.value,
        onChange = { newStart ->
            if (newStart != null) {
                // A null pick is dropped, so start keeps its previous date. An end on or after the
                // new start is left unchanged.
                start.value = newStart
                // Če je konec pred novim začetkom, ga premakni na začetek
                if (end.value.isBefore(newStart)) {
                    end.value = newStart
                }
            }
        },
    )
}
