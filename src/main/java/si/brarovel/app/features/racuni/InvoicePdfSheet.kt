/*
 * Shows an invoice PDF in a PdfSheet, taking the title and download file name from the invoice
 * number; the bytes come from that invoice's pdf endpoint.
 */
package si.brarovel.app.features.racuni

import androidx.compose.runtime.Composable
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.core.ui.PdfSheet

/** PDF računa v celozaslonskem pregledu, s prenosom. */
@Composable
fun InvoicePdfSheet(invoice: Invoice, onDismiss: () -> Unit) {
    PdfSheet(
        title = "Račun ${invoice.number}",
        fileName = "racun-${invoice.number.replace('/', '-')}.pdf",
        onDismiss = onDismiss,
    ) { Api.bytes("/invoices/${invoice.id}/pdf") }
}
