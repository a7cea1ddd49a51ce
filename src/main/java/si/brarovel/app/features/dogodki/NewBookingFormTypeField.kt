package si.brarovel.app.features.dogodki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.ui.SelectField

/** Polje za dodajanje dogodka: tip dogodka (vrednost omejena na EventType). */
@Composable
internal fun NewBookingFormTypeField(type: MutableState<EventType>) {
    // Options follow EventType.entries in declaration order, so new constants appear here
    // automatically.
    SelectField(
        value = type.value,
        options = EventType.entries,
        label = { it.label },
        onChange = { type.value = it },
    )
}
