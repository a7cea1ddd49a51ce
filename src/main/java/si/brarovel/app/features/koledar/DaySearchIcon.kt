/*
 * Shows a 20 dp circular icon next to a date query, switching between a clear action and a search
 * action based on whether the query text is empty. Clear resets both the query and the found day.
 * Search passes the current query, the focus manager and the shared calendar state to findDay,
 * which reports its result through a callback that writes foundDay.
 */
package si.brarovel.app.features.koledar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.ui.AppTheme

@Composable
internal fun DaySearchIcon(
    dateQuery: MutableState<String>,
    foundDay: MutableState<String?>,
    focus: FocusManager,
    cursor: MutableState<MonthCursor>,
    slideForward: MutableState<Boolean>,
    dragX: MutableFloatState
) {
    if (dateQuery.value.isNotEmpty()) {
        Icon(
            imageVector = Icons.Filled.Cancel,
            contentDescription = "Počisti",
            tint = AppTheme.mist,
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .clickable {
                    // Resetting both together leaves no stale found day once the text is gone, and
                    // the next recomposition shows the search icon.
                    dateQuery.value = ""
                    foundDay.value = null
                }
        )
    } else {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = "Poišči",
            tint = AppTheme.mist,
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .clickable {
                    // The state holders themselves are passed, not their values, so findDay can
                    // write cursor, slideForward and dragX directly.
                    findDay(focus, dateQuery.value, { foundDay.value = it }, cursor, slideForward, dragX)
                }
        )
    }
}
