package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/** Email. */
internal class NewVendorSheetEmailField(private val emailState: MutableState<String>) :
    @Composable () -> Unit {
    @Composable override fun invoke() {
        val email = emailState.value
        val onEmailChange = { v:String -> emailState.value = v }
        // The keyboard type is passed by name, skipping Plain's third argument; the address isn't
        // validated here.
        Plain(email, onEmailChange, keyboardType = KeyboardType.Email)
    }
}
