/*
 * Shows a text field bound to the name state, with the keyboard capitalizing each word's first
 * letter and every edit stored back into the state.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardCapitalization
import si.brarovel.app.core.ui.BrarovelTextField

@Composable
internal fun RegisterNameField(name: MutableState<String>) {
  BrarovelTextField(
    value = name.value,
    onValueChange = { name.value = it },
    capitalization = KeyboardCapitalization.Words,
  )
}
