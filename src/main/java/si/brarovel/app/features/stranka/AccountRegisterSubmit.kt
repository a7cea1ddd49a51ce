/*
 * Starts performRegister in the given scope and returns at once. The busy and error states carry
 * the outcome back to the UI.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun submitRegister(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  name: MutableState<String>,
  email: MutableState<String>,
  phone: MutableState<String>,
  password: MutableState<String>,
) {
  scope.launch { performRegister(busy, error, name, email, phone, password) }
}
