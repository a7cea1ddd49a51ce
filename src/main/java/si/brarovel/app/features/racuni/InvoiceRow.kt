/*
 * Draws one invoice as a row: a left column with the kind and number above the buyer and issue
 * date, and a right column with the total above a status badge.
 */
package si.brarovel.app.features.racuni

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

/** Vrstica računa: številka in vrsta, kupec in datum izdaje, znesek in stanje. */
@Composable
fun InvoiceRow(invoice: Invoice) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes the width the right column leaves, so a long number or buyer name is cut to one
        // line with an ellipsis instead of pushing the amount off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                "${invoice.kind.label} ${invoice.number}",
                style = T.subheadline.copy(fontWeight = FontWeight.Medium),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${invoice.buyerName} · ${SL.date(invoice.issuedAt)}",
                color = AppTheme.mist, style = T.caption,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Keeps a fixed gap between the text column and the amount even when the left text fills
        // its width.
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The total is held in cents and formatted for display by SL.eurCents.
            Text(SL.eurCents(invoice.totalCents), style = T.subheadline)
            // Both the label and the tone of the badge come from the invoice status.
            Badge(invoice.status.label, invoice.status.tone)
        }
    }
}
