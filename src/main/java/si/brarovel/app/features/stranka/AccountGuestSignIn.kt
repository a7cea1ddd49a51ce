/*
 * Launches a coroutine that signs in with the form's email and password, raising the busy flag
 * before the Session call and lowering it once the call returns.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Session

/** Starts the sign-in in [scope] and returns at once. */
internal fun accountGuestSubmit(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  email: MutableState<String>,
  password: MutableState<String>,
) {
  scope.launch { guestSignIn(busy, email, password) }
}

private suspend fun guestSignIn(
  busy: MutableState<Boolean>,
  email: MutableState<String>,
  password: MutableState<String>,
) {
  busy.value = true
  // Only the email is trimmed; the password is sent exactly as typed.
  Session.signIn(email.value.trim(), password.value)
  busy.value = false
}
