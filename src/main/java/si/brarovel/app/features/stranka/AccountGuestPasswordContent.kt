/*
 * Renders the password input and attaches the shared FocusRequester so the email field's Next
 * action can focus it. Its Go key is a second way to submit, next to the card's button.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.ui.PasswordField

/**
 * canSubmit is the value captured at composition, so Go obeys the same condition that enables the
 * button.
 */
@Composable
internal fun AccountGuestPasswordContent(
    passwordFocus: FocusRequester,
    canSubmit: Boolean,
    scope: CoroutineScope,
    email: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // When canSubmit is false, Go does nothing, just as the disabled button does.
    PasswordField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.focusRequester(passwordFocus),
                imeAction = ImeAction.Go,
                onImeAction = { if (canSubmit) accountGuestSubmit(scope, busy, email, password) },
            )
}
