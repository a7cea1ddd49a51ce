package si.brarovel.app.features.rezervacije

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import si.brarovel.app.core.ui.AppTheme

/** Check mark tinted with the accent color. */
internal val checkIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Check, null, tint = AppTheme.accent)
}
