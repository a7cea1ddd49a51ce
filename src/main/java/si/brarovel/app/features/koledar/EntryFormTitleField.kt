/*
 * Binds the entry title to a text field, storing every edit in the shared state without trimming
 * or checks.
 */
package si.brarovel.app.features.koledar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import si.brarovel.app.core.ui.BrarovelTextField

/** Polje za naslov vnosa. */
@Composable
fun EntryFormTitleField(title: MutableState<String>) {
    BrarovelTextField(
        value = title.value,
        onValueChange = { newTitle -> title.value = newTitle },
    )
}
