package si.brarovel.app.core.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A text action in a top bar; [primary] makes it bold. */
@Composable
fun BarText(text: String, enabled: Boolean = true, primary: Boolean = false, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clickable(enabled = enabled, onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (enabled) AppTheme.accent else AppTheme.accent.copy(alpha = 0.4f),
        style = T.body.copy(fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal),
    )
}
