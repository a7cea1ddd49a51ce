package si.brarovel.app.core.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's dark palette and shared shapes. */
object AppTheme {
    val night = Color(0xFF0D1420)       // page background
    val nightSoft = Color(0xFF141D2B)   // raised surface
    val ink = Color(0xFF0A0F18)         // near-black
    val mist = Color(0xFF9FA9B1)        // secondary text, dim labels

    val accent = Color(0xFFA78BFA)      // violet accent
    val accentSoft = Color(0xFFC4B5FD)

    /**
     * White at 10%, 15% and 25% alpha, so these read as faint lines over the dark surfaces.
     */
    val hairline = Color(1.0f, 1.0f, 1.0f, 0.10f)
    val hairlineStrong = Color(1.0f, 1.0f, 1.0f, 0.15f)
    val ghostBorder = Color(1.0f, 1.0f, 1.0f, 0.25f)

    /**
     * Each hue has a lighter text variant. BadgeTone pairs that text color with the base hue for
     * border and fill.
     */
    val green = Color(0xFF34D399)
    val greenText = Color(0xFFA7F3D0)
    val red = Color(0xFFF87171)
    val redText = Color(0xFFFECACA)
    val amber = Color(0xFFFBBF24)

    /** Corner radii: 12dp cards, 8dp fields. */
    val cardCorner: Dp = 12.dp
    val fieldCorner: Dp = 8.dp
    val cardShape = RoundedCornerShape(cardCorner)
    val fieldShape = RoundedCornerShape(fieldCorner)
}
