package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/** Website. */
internal class NewVendorSheetWebsiteField(private val websiteState: MutableState<String>) :
    @Composable () -> Unit {
    @Composable override fun invoke() {
        val website = websiteState.value
        val onWebsiteChange = { v:String -> websiteState.value = v }
        Plain(website, onWebsiteChange, "https://", KeyboardType.Uri)
    }
}
