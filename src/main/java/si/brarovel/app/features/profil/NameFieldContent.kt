/*
 * Binds a BrarovelTextField two-way to the shared name state, writing each edit straight back.
 */
package si.brarovel.app.features.profil

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardCapitalization

import si.brarovel.app.core.ui.BrarovelTextField

@Composable
internal fun NameFieldContent(nameState: MutableState<String>) {
    val name by nameState
    // Asks the soft keyboard to capitalise the first letter of each word.
    BrarovelTextField(
        value = name,
        onValueChange = { nameState.value = it },
        capitalization = KeyboardCapitalization.Words,
    )
}
