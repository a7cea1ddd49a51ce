@file:JvmName("ChatFormatKt")

package si.brarovel.app.features.klepet

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelField

/** Polje za iskanje — ista oblika kot preostala polja. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // Remembered so the same source survives recomposition; the field and the focus state must
    // share it.
    val interaction = remember { MutableInteractionSource() }
    // Drives the focused look of brarovelField, so the frame changes while the keyboard targets this
    // field.
    val focused by interaction.collectIsFocusedAsState()
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = T.body.copy(color = Color.White),
        singleLine = true,
        interactionSource = interaction,
        cursorBrush = SolidColor(AppTheme.accent),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Search,
        ),
        decorationBox = { inner ->
            Row(
                modifier = Modifier.brarovelField(focused),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, so it has no content description and accessibility
                // services skip it.
                Icon(
                    Icons.Outlined.Search,
                    contentDescription = null,
                    tint = AppTheme.mist,
                    modifier = Modifier.size(20.dp),
                )
                // Takes the width left after the icon and the 10 dp gap.
                Box(Modifier.weight(1f)) {
                    // The placeholder is declared before inner(), so the text field draws on top
                    // of it and the cursor stays visible.
                    if (value.isEmpty()) {
                        Text(placeholder, style = T.body, color = AppTheme.mist.copy(alpha = 0.6f))
                    }
                    // BasicTextField requires the inner field to be placed exactly once here, or
                    // no text or cursor is shown.
                    inner()
                }
            }
        },
    )
}
