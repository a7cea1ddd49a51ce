/*
 * Binds a PasswordField two-way to the shared new-password state; each edit replaces the stored
 * string in full.
 */
package si.brarovel.app.features.profil

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import si.brarovel.app.core.ui.PasswordField

@Composable
internal fun NewPasswordFieldContent(newPasswordState: MutableState<String>) {
    val newPassword by newPasswordState
    // No imeAction is passed, so PasswordField's default applies.
    PasswordField(
        value = newPassword,
        onValueChange = { newPasswordState.value = it },
    )
}
