/*
 * Binds a PasswordField two-way to the shared delete-password state, writing each edit straight
 * back.
 */
package si.brarovel.app.features.profil

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import si.brarovel.app.core.ui.PasswordField

@Composable
internal fun DeletePasswordFieldContent(deletePasswordState: MutableState<String>) {
    // Reading through the delegate makes this composable recompose whenever the state changes.
    val deletePassword by deletePasswordState
    PasswordField(
        value = deletePassword,
        onValueChange = { deletePasswordState.value = it },
    )
}
