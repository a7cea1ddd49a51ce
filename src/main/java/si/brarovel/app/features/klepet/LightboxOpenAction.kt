package si.brarovel.app.features.klepet

import androidx.compose.runtime.MutableState

// Opens the image lightbox for the given image.
internal class LightboxOpenAction(
    private val lightbox: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        // Replaces whatever image was set; the current value is not checked.
        lightbox.value = url
    }
}
