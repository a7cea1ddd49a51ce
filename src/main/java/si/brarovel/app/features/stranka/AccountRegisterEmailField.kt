/*
 * Shows a text field bound to the email state, with an email keyboard and no automatic
 * capitalization. Each edit is written back as typed, so the stored address keeps the user's
 * casing.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import si.brarovel.app.core.ui.BrarovelTextField

@Composable
internal fun RegisterEmailField(email: MutableState<String>) {
  BrarovelTextField(
    value = email.value,
    onValueChange = { email.value = it },
    keyboardType = KeyboardType.Email,
    capitalization = KeyboardCapitalization.None,
  )
}
