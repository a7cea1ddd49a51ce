/*
 * Binds a BrarovelTextField two-way to the shared phone state, writing each edit straight back.
 */
package si.brarovel.app.features.profil

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType

import si.brarovel.app.core.ui.BrarovelTextField

@Composable
internal fun PhoneFieldContent(phoneState: MutableState<String>) {
    val phone by phoneState
    // Requests a phone keyboard, which is only an input hint, so the stored text is not checked
    // here.
    BrarovelTextField(
        value = phone,
        onValueChange = { phoneState.value = it },
        keyboardType = KeyboardType.Phone,
    )
}
