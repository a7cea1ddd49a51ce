/*
 * Connects the event name to the shared text field and stores each keystroke, unfiltered, in
 * caller-owned state.
 */
package si.brarovel.app.features.dogodki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import si.brarovel.app.core.ui.BrarovelTextField

/** Polje za dodajanje dogodka: naziv dogodka. */
@Composable
internal fun NewBookingFormNameField(name: MutableState<String>) {
    // The placeholder only shows an example; nothing here trims or checks the text.
    BrarovelTextField(
        value = name.value,
        onValueChange = { name.value = it },
        placeholder = "npr. Poroka Kaja in Luka",
    )
}
