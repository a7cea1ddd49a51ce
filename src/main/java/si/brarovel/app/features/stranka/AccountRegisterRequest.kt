/*
 * Sends a registration through Session with the current form values, reporting progress through
 * busy and failure through error.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.userMessage

internal suspend fun performRegister(
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  name: MutableState<String>,
  email: MutableState<String>,
  phone: MutableState<String>,
  password: MutableState<String>,
) {
  busy.value = true
  // Clears the message from an earlier attempt so a retry starts clean.
  error.value = null
  try {
    // Values go out as typed: unlike sign-in, the email is not trimmed.
    Session.register(
      name = name.value,
      email = email.value,
      phone = phone.value,
      password = password.value,
    )
  } catch (e: Exception) {
    // Any exception is turned into a message for the form.
    error.value = e.userMessage
  } finally {
    // Runs on both success and failure, so the form is unlocked either way.
    busy.value = false
  }
}
