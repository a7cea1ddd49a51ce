package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Instagram. */
internal class NewVendorSheetInstagramField(private val instagramState: MutableState<String>) :
    @Composable () -> Unit {
    @Composable override fun invoke() {
        val instagram = instagramState.value
        val onInstagramChange = { v:String -> instagramState.value = v }
        // Text is stored as typed; nothing here adds or strips a leading "@".
        Plain(instagram, onInstagramChange, "@profil")
    }
}
