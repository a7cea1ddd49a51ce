package si.brarovel.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.pow

/** Dark MaterialTheme mapped onto the app palette. */
@Composable
fun BraroVelTheme(content: @Composable () -> Unit) {
    // The higher surface-container levels all map to nightSoft, so Material components match the
    // brarovelCard background. Only surfaceContainerLow drops to ink.
    val scheme = darkColorScheme(
        primary = AppTheme.accent,
        onPrimary = AppTheme.ink,
        secondary = AppTheme.accentSoft,
        background = AppTheme.night,
        onBackground = Color.White,
        surface = AppTheme.nightSoft,
        onSurface = Color.White,
        surfaceVariant = AppTheme.nightSoft,
        onSurfaceVariant = AppTheme.mist,
        error = AppTheme.red,
        outline = AppTheme.hairlineStrong,
        outlineVariant = AppTheme.hairline,
        surfaceContainer = AppTheme.nightSoft,
        surfaceContainerHigh = AppTheme.nightSoft,
        surfaceContainerHighest = AppTheme.nightSoft,
        surfaceContainerLow = AppTheme.ink,
    )

    // Roles that are not listed keep Material's default styles.
    val typography = Typography(
        titleLarge = T.title3,
        titleMedium = T.headline,
        bodyLarge = T.body,
        bodyMedium = T.subheadline,
        bodySmall = T.caption,
        labelLarge = T.subheadline.copy(fontWeight = FontWeight.Medium),
    )

    // Text that passes no color and sits on no surface reads as onBackground on the night page.
    MaterialTheme(
        colorScheme = scheme,
        typography = typography,
    ) { CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content = content) }
}

/**
 * Shrinks all text set in its subtree by 7% per step. Scales text only, never other dp.
 */
@Composable
fun SmallerText(
    steps: Int,
    content: @Composable () -> Unit,
) {
    // Reads the enclosing density so nested SmallerText calls compound. For example, 2 steps give
    // 0.93² ≈ 0.865 of the outer scale.
    val current = LocalDensity.current
    // Only fontScale changes and density is copied, so dp sizes stay the same. Negative steps
    // enlarge text: −1 gives ≈1.075.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = current.density,
            fontScale = current.fontScale * 0.93f.pow(steps),
        ),
        content = content,
    )
}

/** A full-width card surface with a hairline border. */
fun Modifier.brarovelCard(padding: Dp = 20.dp): Modifier =
    this
        .fillMaxWidth()
        .background(AppTheme.nightSoft, AppTheme.cardShape)
        .border(1.dp, AppTheme.hairline, AppTheme.cardShape)
        .padding(padding)

/** An input field surface; accent border when focused. */
fun Modifier.brarovelField(focused: Boolean = false): Modifier =
    this
        .background(AppTheme.night, AppTheme.fieldShape)
        .border(1.dp, if (focused) AppTheme.accent else AppTheme.hairlineStrong, AppTheme.fieldShape)
        .padding(horizontal = 14.dp, vertical = 11.dp)
