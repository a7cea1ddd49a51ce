package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import si.brarovel.app.core.ui.BrarovelTextField

/** Note field, three lines high. */
internal class NewVendorSheetNoteField(private val noteState: MutableState<String>) :
    @Composable () -> Unit {
    /**
     * Reading noteState.value during composition subscribes this field, so each keystroke written
     * back recomposes it.
     */
    @Composable override fun invoke() {
        val note = noteState.value
        val onNoteChange = { v:String -> noteState.value = v }
        BrarovelTextField(
            value = note,
            onValueChange = onNoteChange,
            minLines = 3,
        )
    }
}
