package si.brarovel.app.features.stranka

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.models.PublicSettings
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.EmailLink
import si.brarovel.app.core.ui.PageIntro
import si.brarovel.app.core.ui.PhoneLink
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

@Composable
internal fun BookingPayButton(saving: Boolean, note: String?, onClick: () -> Unit) {
    val shape = CircleShape
    val interaction = remember { MutableInteractionSource() }
    val pressed = interaction.collectIsPressedAsState()
    // The pressed state swaps the fill colour because the clickable below passes no indication, so
    // this colour change is the only visual tap feedback.
    val fill = if (pressed.value) AppTheme.accentSoft else AppTheme.accent
    // While saving, the button fades to half opacity and the click is disabled, so taps are
    // ignored until saving ends.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(fill.copy(alpha = if (saving) 0.5f else 1f), shape)
            .clickable(interactionSource = interaction, indication = null, enabled = !saving, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            if (saving) {
                CircularProgressIndicator(Modifier.size(14.dp), color = AppTheme.ink, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            // Uppercasing uses SL.locale rather than the device locale, so the case mapping stays
            // fixed whatever the phone is set to.
            Text((if (saving) "Shranjujem\u2026" else "Pla\u010daj rezervacijo").uppercase(SL.locale), style = T.eyebrow, color = AppTheme.ink)
        }
        // The note shows only when not saving and is held to one line.
        if (!saving && note != null) Text(note, style = T.caption2, color = AppTheme.ink.copy(alpha = 0.75f), maxLines = 1)
    }
}

// =============================================================================
// MARK: - Closed notice
// =============================================================================

@Composable
internal fun BookingClosedNotice(settings: PublicSettings) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Rezervacije so trenutno zaprte", style = T.title2)
        PageIntro("Novih terminov zdaj ne sprejemava. \u010ce imate dogodek v mislih, nama vseeno pi\u0161ite \u2014 oglasiva se, takoj ko bo mogo\u010de.")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            EmailLink(settings.email)
            // A null or empty phone leaves out the phone link; the email link always shows.
            settings.phone?.takeIf { s -> s.isNotEmpty() }?.let { p -> PhoneLink(p) }
        }
    }
}
