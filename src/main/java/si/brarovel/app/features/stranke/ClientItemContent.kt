/*
 * Renders one client as a tappable row, with the name and contact line on the left and the booking
 * count and creation date on the right. Tapping pushes a detail screen titled with the client's
 * name onto the navigator, keyed by the client's id.
 */
package si.brarovel.app.features.stranke

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import si.brarovel.app.core.models.Client
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

@Composable
internal fun ClientItemContent(client: Client, navigator: Navigator) {
    // clickable sits before padding, so the whole padded row takes the tap, not just the text
    // inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { navigator.push(client.name) { ClientDetailScreen(client.id, client.name) } }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the left column all remaining width, so the right column keeps its
        // natural width and long names or contacts get an ellipsis instead.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                client.name,
                style = T.subheadline.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val contact = listOfNotNull(client.email, client.phone).filter { it.isNotEmpty() }.joinToString(" · ")
            Text(
                contact.ifEmpty { "Ni kontakta" },
                color = AppTheme.mist,
                style = T.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(SL.events(client.count.bookings), color = AppTheme.mist, style = T.caption)
            // The date is drawn in mist with alpha set to 0.7, so it reads fainter than the count
            // above it.
            Text(
                SL.date(client.createdAt),
                color = AppTheme.mist.copy(alpha = 0.7f),
                style = T.caption2,
            )
        }
    }
}
