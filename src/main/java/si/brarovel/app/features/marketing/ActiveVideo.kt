package si.brarovel.app.features.marketing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The id of the video clip currently active, or null if there is none.
 */
private object ActiveVideo {
    /**
     * Compose state, so readers recompose on change; one slot keeps at most one clip active.
     */
    var id by mutableStateOf<String?>(null)
}
