package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardCapitalization
import si.brarovel.app.core.ui.BrarovelTextField

/** Name. */
internal class NewVendorSheetNameField(private val nameState: MutableState<String>) :
    @Composable () -> Unit {
    @Composable override fun invoke() {
        val name = nameState.value
        val onNameChange = { v:String -> nameState.value = v }
        // KeyboardCapitalization.Words is only a keyboard hint; the lambda stores whatever text
        // arrives, so casing isn't enforced.
        BrarovelTextField(
            value = name,
            onValueChange = onNameChange,
            capitalization = KeyboardCapitalization.Words,
        )
    }
}
