package si.brarovel.app.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared UI components.

/** Label of a confirming text button. */
internal val OkButtonContent: @Composable RowScope.() -> Unit = { Text("V redu", color = AppTheme.accent) }
