/*
 * Builds each badge tone from the palette, with border and fill at 40% and 10% alpha of its hue;
 * Gray uses white at 20% and 5% with dim text.
 */
package si.brarovel.app.core.ui

import androidx.compose.ui.graphics.Color

/** Text, border and fill colors of a badge. */
enum class BadgeTone(val text: Color, val border: Color, val fill: Color) {
    Accent(AppTheme.accent, AppTheme.accent.copy(alpha = 0.4f), AppTheme.accent.copy(alpha = 0.1f)),
    Green(AppTheme.greenText, AppTheme.green.copy(alpha = 0.4f), AppTheme.green.copy(alpha = 0.1f)),
    Red(AppTheme.redText, AppTheme.red.copy(alpha = 0.4f), AppTheme.red.copy(alpha = 0.1f)),
    Gray(AppTheme.mist, Color.White.copy(alpha = 0.2f), Color.White.copy(alpha = 0.05f)),
}
