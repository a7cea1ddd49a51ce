/*
 * Shows a text field bound to the phone state with a phone keypad, storing edits as typed with no
 * filtering or formatting.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import si.brarovel.app.core.ui.BrarovelTextField

@Composable
internal fun RegisterPhoneField(phone: MutableState<String>) {
  BrarovelTextField(
    value = phone.value,
    onValueChange = { phone.value = it },
    keyboardType = KeyboardType.Phone,
  )
}
