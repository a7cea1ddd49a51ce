package si.brarovel.app.core.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable load state of a screen: [value], [error] and [loading], which starts true.
 * Call [reload] to bump [version] and fetch again in place.
 */
class LoadHandle<T> {
    var value: T? by mutableStateOf(null)
    var error: String? by mutableStateOf(null)
    /**
     * Starts true, so a new handle reads as loading before any result is set.
     */
    var loading: Boolean by mutableStateOf(true)
    internal var version by mutableIntStateOf(0)

    /**
     * Only bumps version. Value, error and loading keep their current state.
     */
    fun reload() {
        version++
    }
}
