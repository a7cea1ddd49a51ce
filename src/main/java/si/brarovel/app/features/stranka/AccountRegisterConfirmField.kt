/*
 * Shows a password field bound to the confirm state, writing each edit straight back into it.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import si.brarovel.app.core.ui.PasswordField

@Composable
internal fun RegisterConfirmField(confirm: MutableState<String>) {
  PasswordField(
    value = confirm.value,
    onValueChange = { confirm.value = it },
  )
}
