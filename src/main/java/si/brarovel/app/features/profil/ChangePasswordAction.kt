/*
 * Builds a no-argument callback that, on each call, passes the coroutine scope and five state
 * holders, not their current values, to changePassword.
 */
package si.brarovel.app.features.profil

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal fun ChangePasswordAction(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    noteState: MutableState<String?>,
    currentPasswordState: MutableState<String>,
    newPasswordState: MutableState<String>,
): () -> Unit = {
    changePassword(scope, busyState, errorState, noteState, currentPasswordState, newPasswordState)
}
