/*
 * Lays out one event page inside the caller's Column, so spacing and alignment come from that
 * Column. The page runs from top to bottom as name and title, a photo strip, the body paragraphs,
 * an optional card of included items, a closing line in the accent color and a booking button. The
 * only action is onBook, which is passed straight to the button.
 */
package si.brarovel.app.features.stranka

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import si.brarovel.app.core.Brand
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

@Composable
fun ColumnScope.EventPageContent(page: Brand.EventPage, onBook: () -> Unit) {
    Eyebrow(page.name)
    Text(page.title, style = T.title)

    PhotoStrip(Brand.gallery(page.gallery, page.galleryCount, 12))

    for (p in page.paragraphs) {
        Text(p, style = T.subheadline, color = AppTheme.mist)
    }

    // The card appears only when intro is non-null and includes has at least one line, so an intro
    // with an empty list shows nothing.
    page.intro?.let { intro ->
        if (page.includes.isNotEmpty()) {
            Column(
                modifier = Modifier.brarovelCard(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    intro,
                    style = T.subheadline.copy(fontWeight = FontWeight.SemiBold),
                )
                for (line in page.includes) {
                    // Top alignment keeps each accent bullet level with the first line of a
                    // wrapped item.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("•", style = T.subheadline, color = AppTheme.accent)
                        Text(line, style = T.subheadline, color = Color.White.copy(alpha = 0.85f))
                    }
                }
            }
        }
    }

    Text(page.closing, style = T.headline, color = AppTheme.accent)
    PrimaryButton("Rezerviraj termin", onBook)
}
