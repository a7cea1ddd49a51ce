/*
 * Connects the venue text to the shared text field, with no placeholder or keyboard option.
 */
package si.brarovel.app.features.dogodki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import si.brarovel.app.core.ui.BrarovelTextField

/** Polje za dodajanje dogodka: lokacija. */
@Composable
internal fun NewBookingFormVenueField(venue: MutableState<String>) {
    // Each change overwrites venue.value with the text as typed.
    BrarovelTextField(
        value = venue.value,
        onValueChange = { venue.value = it },
    )
}
