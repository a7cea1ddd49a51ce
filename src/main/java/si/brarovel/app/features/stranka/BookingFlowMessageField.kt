/*
 * Shows a multi-line text input at least four lines tall. Its text lives in a MutableState
 * supplied by the caller, and each edit writes straight back to that state.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import si.brarovel.app.core.ui.BrarovelTextField

internal class BookingFlowMessageField(
    private val message: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        var message by message
        BrarovelTextField(
            value = message,
            onValueChange = { message = it },
            minLines = 4,
        )
    }
}
