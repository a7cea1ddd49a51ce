package si.brarovel.app.core.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/** Underlined accent text that acts as a button. */
@Composable
fun LinkButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Text(
        text,
        color = AppTheme.accent,
        textDecoration = TextDecoration.Underline,
        fontWeight = FontWeight.SemiBold,
        style = T.callout,
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
    )
}
