/*
 * Renders the email input bound to caller-owned string state, with an email keyboard, no
 * auto-capitalization and a Next action that moves focus to the password field through the shared
 * FocusRequester.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import si.brarovel.app.core.ui.BrarovelTextField

/**
 * passwordFocus does its job only once Modifier.focusRequester attaches it to the password field.
 */
@Composable
internal fun AccountGuestEmailContent(
    email: MutableState<String>,
    passwordFocus: FocusRequester,
) {
    // Each keystroke writes email.value, which recomposes the caller that reads it.
    BrarovelTextField(
                value = email.value,
                onValueChange = { email.value = it },
                keyboardType = KeyboardType.Email,
                capitalization = KeyboardCapitalization.None,
                imeAction = ImeAction.Next,
                // "Next" on the keyboard moves focus to the password field.
                onImeAction = { passwordFocus.requestFocus() },
            )
}
