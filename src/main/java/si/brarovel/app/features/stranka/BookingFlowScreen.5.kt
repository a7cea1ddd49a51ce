package si.brarovel.app.features.stranka

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.T

@Composable
private fun BookingPackageOption(
    title: String,
    price: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Clip comes before clickable so the press ripple stays inside fieldShape. Clickable comes
    // before padding so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppTheme.fieldShape)
            .background(if (selected) AppTheme.accent.copy(alpha = 0.1f) else AppTheme.night, AppTheme.fieldShape)
            .border(1.dp, if (selected) AppTheme.accent else AppTheme.hairlineStrong, AppTheme.fieldShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description. The title text labels the row.
        Icon(
            if (selected) Icons.Default.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (selected) AppTheme.accent else AppTheme.mist,
        )
        // Weight lets the title take the leftover width, which pushes the price to the trailing
        // edge.
        Text(title, modifier = Modifier.weight(1f), style = T.subheadline.copy(fontWeight = FontWeight.Medium))
        Text(price, color = AppTheme.accent, style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
    }
}

@Composable
private fun BookingField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    input: BookingInput = BookingInput.TEXT,
) {
    LabeledField(label) {
        // Only EMAIL turns off auto-capitalization, so the address isn't capitalized. Every other
        // input, including PHONE, capitalizes words.
        BrarovelTextField(
            value = value,
            onValueChange = onChange,
            keyboardType = when (input) {
                // There is no else branch, so a new BookingInput constant won't compile until it
                // is mapped here.
                BookingInput.EMAIL -> KeyboardType.Email
                BookingInput.PHONE -> KeyboardType.Phone
                BookingInput.TEXT -> KeyboardType.Text
            },
            capitalization = if (input == BookingInput.EMAIL) KeyboardCapitalization.None else KeyboardCapitalization.Words,
        )
    }
}
