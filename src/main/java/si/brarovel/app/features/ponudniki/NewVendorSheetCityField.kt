package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** City / region. */
internal class NewVendorSheetCityField(private val cityState: MutableState<String>) :
    @Composable () -> Unit {
    @Composable override fun invoke() {
        val city = cityState.value
        val onCityChange = { v:String -> cityState.value = v }
        // Any string is stored as typed; "Gorenjska" does not restrict the value.
        Plain(city, onCityChange, "Gorenjska")
    }
}
