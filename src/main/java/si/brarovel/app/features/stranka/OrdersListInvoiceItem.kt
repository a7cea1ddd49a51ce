/*
 * Builds the row renderer for invoice lists: the returned lambda wraps each invoice's row in a
 * clickable box that writes that invoice into the shared openInvoice state, which the caller reads
 * to show it.
 */
package si.brarovel.app.features.stranka

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.features.racuni.InvoiceRow

// Vrstica računa v seznamu; klik jo nastavi kot odprt račun.
@Composable
fun OrdersListInvoiceItem(openInvoice: MutableState<Invoice?>): @Composable (Invoice) -> Unit =
    { i: Invoice ->
        Box(
            Modifier.clickable { openInvoice.value = i },
            contentAlignment = Alignment.TopStart,
        ) {
            // Each call captures its own i, so a click opens the invoice of that row.
            InvoiceRow(i)
        }
    }
