/*
 * Renders the send button for a new message, with its label and enabled flag read from the
 * sending, recipient and body states, and passes every state to sendMail on tap.
 */
package si.brarovel.app.features.posta

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.ui.BarText

// Gumb "Pošlji" v vrstici okna za novo sporočilo. Med pošiljanjem ali brez prejemnika oz. besedila
// je onemogočen.
@Composable
internal fun SendBarContent(
    scope: CoroutineScope,
    toState: MutableState<String>,
    subjectState: MutableState<String>,
    textState: MutableState<String>,
    onDone: () -> Unit,
    sendingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
        // Reading through delegates makes the button recompose when any of these states changes;
        // the subject is not read because it is not required.
        val sending by sendingState
        val to by toState
        val text by textState
        // With to "a@b" and an empty text, the button stays disabled.
        BarText(
            if (sending) "Pošiljam…" else "Pošlji",
            enabled = !sending && to.isNotEmpty() && text.isNotEmpty(),
            primary = true,
        ) {
            // The MutableState objects are passed, not their values, so sendMail can write
            // sendingState and errorState.
            sendMail(scope, onDone, sendingState, toState, subjectState, textState, errorState)
        }
}
