/*
 * Lists the team's issued invoices. A local load function fetches the list into state on first
 * composition and on pull-to-refresh. The list, error and refreshing flag decide what the page
 * shows, and tapping a row stores that invoice in open, which shows its PDF sheet until dismissed.
 */
package si.brarovel.app.features.racuni

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PageIntro
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.SectionTitle
import java.util.concurrent.CancellationException

/** Izdani računi (ekipa): seznam, dotik odpre PDF. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvoicesScreen() {
    val scope = rememberCoroutineScope()
    var invoices by remember { mutableStateOf<List<Invoice>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf<Invoice?>(null) }

    suspend fun load() {
        try {
            // On success the new list replaces the old one and any earlier error clears; on
            // failure the old list stays and only the message changes.
            invoices = Api.get<List<Invoice>>("/invoices")
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.userMessage
        }
    }

    LaunchedEffect(Unit) { load() }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
        modifier = Modifier.fillMaxSize(),
    ) {
        PageScroll {
            PageIntro("Izdani računi: are, končni računi in storna. Dotik odpre PDF.")
            error?.let { ErrorNote(it) }
            val list = invoices
            when {
                // A null list with an error shows only the error note, without a spinner.
                list == null -> if (error == null) LoadingRow()
                list.isEmpty() -> EmptyState("Ni izdanih računov.")
                else -> {
                    SectionTitle("Računi", "${list.size}")
                    DividedList(list) { inv ->
                        Box(Modifier.clickable { open = inv }) { InvoiceRow(inv) }
                    }
                }
            }
        }
    }

    // Dismissing sets open back to null, which removes the sheet.
    open?.let { InvoicePdfSheet(it) { open = null } }
}
