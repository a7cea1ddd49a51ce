/*
 * Renders one package offer as a card: an optional event-type eyebrow, the package name beside its
 * price, an optional subtitle, and then either a PDF first-page preview or a bulleted list of
 * included items. A non-null pages list makes the preview replace the includes list, because that
 * branch leaves the Column early. Highlighting changes only the fill and border colours.
 */
package si.brarovel.app.features.stranka

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.PdfFirstPage
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

/**
 * onClick is used only inside the preview branch, so when pages is null it has no effect and the
 * card itself is not clickable.
 */
@Composable
fun OfferCard(
    pkg: PackageItem,
    price: Int?,
    subtitle: String? = null,
    highlighted: Boolean = false,
    onClick: (() -> Unit)? = null,
    pages: List<String>? = null,
) {
    // When highlighted, the fill is the accent at 10% alpha and the border is the full accent;
    // otherwise the fill is nightSoft with a hairline border. Both use cardShape so they share the
    // same outline.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(
                if (highlighted) AppTheme.accent.copy(alpha = 0.10f) else AppTheme.nightSoft,
                AppTheme.cardShape,
            )
            .border(1.dp, if (highlighted) AppTheme.accent else AppTheme.hairline, AppTheme.cardShape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        pkg.eventType?.let { Eyebrow(it.label) }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            // weight(1f) gives the name all remaining width, which pushes the price to the right
            // edge. Alignment.Bottom lines up the bottoms of the two text sizes.
            Text(pkg.name, style = T.headline, modifier = Modifier.weight(1f))
            // A null price shows the fixed text "po dogovoru"; for example, a price of 1200 is
            // formatted by SL.eur(1200) instead.
            Text(price?.let { SL.eur(it) } ?: "po dogovoru", style = T.title3, color = AppTheme.accent)
        }
        subtitle?.let { Text(it, style = T.caption2, color = AppTheme.mist) }

        // Predogled ponudbe: prva stran PDF-ja, po potrebi z gumbom za ogled.
        pages?.let { p ->
            Box(
                modifier = Modifier.padding(top = 6.dp).semantics {
                    // Accessibility services announce the preview together with the package name.
                    contentDescription = "Predogled ponudbe ${pkg.name}"
                },
                contentAlignment = Alignment.Center,
            ) {
                PdfFirstPage(p)
                // Gumb s temno senco v obliki kroga.
                if (onClick != null) {
                    // The Box stacks its children in order and centres them, so the button is
                    // drawn over the middle of the page image.
                    PrimaryButton(
                        "Poglej ponudbo",
                        onClick,
                        modifier = Modifier.shadow(14.dp, CircleShape, ambientColor = AppTheme.ink, spotColor = AppTheme.ink),
                        icon = Icons.Outlined.FindInPage,
                    )
                }
            }
            // Leaves the Column content here, so the includes list is never shown while pages is
            // non-null, even when pages is an empty list.
            return@Column
        }

        // With no included items, the card ends after the header and subtitle.
        if (pkg.includes.isNotEmpty()) {
            Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (inc in pkg.includes) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Text("•", style = T.caption, color = AppTheme.accent)
                        Text(inc, style = T.caption, color = Color.White.copy(alpha = 0.85f))
                    }
                }
            }
        }
    }
}
