package si.brarovel.app.features.stranka

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.api.Session

private suspend fun guestSignIn(
  busy: MutableState<Boolean>,
  email: MutableState<String>,
  password: MutableState<String>,
) {
  busy.value = true
  // Only the email is trimmed; the password is sent as typed.
  Session.signIn(email.value.trim(), password.value)
  busy.value = false
}
