package si.brarovel.app.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One screen on a stack. [key] is stable for the whole life of the entry; [title], [content],
 * [actions] and [leading] are observable holders that can be swapped in place.
 */
class NavEntry(val key: Int, title: String?, content: @Composable () -> Unit) {
    /**
     * Constructor arguments only seed these holders. Later writes update readers without replacing
     * the entry or its key.
     */
    var title by mutableStateOf(title)
    var content by mutableStateOf(content)
    /**
     * Starts null and is set only by assignment after creation.
     */
    var actions: (@Composable RowScope.() -> Unit)? by mutableStateOf(null)
    var leading: (@Composable () -> Unit)? by mutableStateOf(null)
}
