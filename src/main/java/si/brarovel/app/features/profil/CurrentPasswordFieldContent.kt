/*
 * Binds a PasswordField two-way to the shared current-password state, writing each edit straight
 * back.
 */
package si.brarovel.app.features.profil

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.ImeAction

import si.brarovel.app.core.ui.PasswordField

@Composable
internal fun CurrentPasswordFieldContent(currentPasswordState: MutableState<String>) {
    val currentPassword by currentPasswordState
    // Asks for ImeAction.Next, which the new and delete password fields leave at PasswordField's
    // default.
    PasswordField(
        value = currentPassword,
        onValueChange = { currentPasswordState.value = it },
        imeAction = ImeAction.Next,
    )
}
