/*
 * Renders one marketing event: a card with its facts and upload controls, a two-tab chip row, any
 * error, and the file list for the current mode. The review flag picks the montage list and the
 * montage upload folder; without it the regular file list is shown. The lists, the tab index and
 * the error all live in caller-owned state. Each file card's change callback refreshes them by
 * launching loadMarketingFiles in the given scope.
 */
package si.brarovel.app.features.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.models.UserRole
import si.brarovel.app.core.ui.ChipRow
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

internal class MarketingEventContent(
    private val event: MarketingEvent,
    private val review: Boolean,
    private val montazeState: MutableState<List<MarketingFile>?>,
    private val tabState: MutableIntState,
    private val errorState: MutableState<String?>,
    private val filesState: MutableState<List<MarketingFile>?>,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.brarovelCard()
        ) {
            Text(event.clientName, style = T.headline)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Fact("Datum", SL.date(event.eventDate), modifier = Modifier.weight(1f))
                Fact("Vrsta", event.eventType.label, modifier = Modifier.weight(1f))
            }
            Fact("Lokacija", event.venue)
            // In review mode uploads go to the montage folder; otherwise the folder is left null.
            MarketingUploadButton(event.id, folder = if (review) MARKETING_VRSTA_MONTAZA else null)
            MarketingUploadStatus(event.id)
        }
        val list = montazeState.value
        // Once the montage list is loaded, the badge counts its files with status CAKA; before
        // that, the event's own count is used. Example: a loaded list with 2 of 3 files in CAKA
        // labels the second tab "Za pregled (2)", and a count of 0 drops the suffix.
        val fileCount = if (list != null) list.count { it.reviewStatus == "CAKA" } else event.montazaCakaCount
        val tabs = listOf("Posnetki", "Za pregled" + (if (fileCount > 0) " ($fileCount)" else ""))
        // Tapping the current chip does nothing. Switching tabs clears the error first, so a
        // message from one tab does not carry over to the other.
        ChipRow(items = tabs, selectedIndex = tabState.intValue, onSelect = { if (it != tabState.intValue) { errorState.value = null; tabState.intValue = it } })
        val error = errorState.value
        if (error != null) ErrorNote(error)
        val files = if (review) montazeState.value else filesState.value
        if (files != null) {
            if (review && files.isEmpty()) EmptyState("Zmontiranih videov še ni. Tapni »Naloži zmontiran video«.")
            MarketingDownloadAll(event, files)
            for (file in files) {
                // Keying by file id keeps each card's composition state with its own file when the
                // list changes.
                key(file.id) {
                    // Admins may edit any file, everyone else only their own uploads
                    val canEdit = if (Session.user?.role !== UserRole.ADMIN) file.uploadedById == Session.user?.id else true
                    // The callback is remembered per scope, review and event, so cards get the
                    // same callback across recompositions.
                    val onChanged = remember<() -> Unit>(scope, review, event) {
                        {
                            launchDelete(scope, review, event, montazeState, filesState, errorState)
                        }
                    }
                    MarketingFileCard(file = file, canEdit = canEdit, dayVisible = review, onChanged = onChanged)
                }
            }
        } else {
            // A null list means nothing is loaded yet. The loading row is hidden once an error is
            // set, so a failed load shows only the error note.
            if (errorState.value == null) {
                LoadingRow()
            }
        }
    }

    private fun launchDelete(scope: CoroutineScope, review: Boolean, event: MarketingEvent, montaze: MutableState<List<MarketingFile>?>, files: MutableState<List<MarketingFile>?>, error: MutableState<String?>
    ) {
        scope.launch { loadMarketingFiles(review, event, montaze, files, error) }
    }
}
