/*
 * Shows a password input whose text lives in a caller-owned state. The keyboard action starts
 * createBookingAccount only when busy is false and the password has at least eight characters.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.ui.PasswordField

internal class BookingCreateAccountCardPasswordField(
    private val password: MutableState<String>,
    private val scope: CoroutineScope,
    private val sessionId: String,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // This local delegate hides the password property, so reads and writes go straight to the
        // shared state.
        var password by password
        // The action passes this.password, the state holder rather than the String, to
        // createBookingAccount.
        PasswordField(
            value = password,
            onValueChange = { password = it },
            onImeAction = { if (!busy.value && password.length >= 8) createBookingAccount(scope, sessionId, busy, error, this.password) },
        )
    }
}
