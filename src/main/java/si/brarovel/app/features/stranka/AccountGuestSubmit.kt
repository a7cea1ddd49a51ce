/*
 * Wraps the submit call in a function object that the button can take as its onClick.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AccountGuestSubmit(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
) : Function0<Unit> {
    /**
     * Passes the state objects, not their values, so every press submits the current text.
     */
    override operator fun invoke() {
        accountGuestSubmit(scope, busy, email, password)
    }
}
