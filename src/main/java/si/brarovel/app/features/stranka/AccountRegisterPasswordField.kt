/*
 * Shows a password field that reads from the password state and writes each edit back to it.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import si.brarovel.app.core.ui.PasswordField

@Composable
internal fun RegisterPasswordField(password: MutableState<String>) {
  PasswordField(value = password.value, onValueChange = { password.value = it })
}
