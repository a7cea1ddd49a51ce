/*
 * Connects the caller-owned booking date state to the shared date picker field.
 */
package si.brarovel.app.features.dogodki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.time.LocalDate

import si.brarovel.app.core.ui.DateField

/** Polje za dodajanje dogodka: datum. */
@Composable
internal fun NewBookingFormDateField(date: MutableState<LocalDate>) {
    // A null from the picker is ignored, so the state keeps its last date.
    DateField(date = date.value, onChange = { it?.let { newDate -> date.value = newDate } })
}
