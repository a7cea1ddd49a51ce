/*
 * Shows the list of packages loaded from the API on a pull-to-refresh page. PackagesScreen holds
 * two state values, the decoded list and an error message, which load fills on first composition
 * and again on each pull. The body reads those states to choose between a loading row, an empty
 * state or one PackageCard per item, with any error note shown above. Refreshable keeps its own
 * refreshing flag and wraps the suspend load so the indicator follows the call.
 */
package si.brarovel.app.features.ponudba

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PageIntro
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

@Composable
fun PackagesScreen() {
    // Null means no load has finished yet, which is kept apart from an empty list so the loading
    // row can be shown.
    val packages = remember { mutableStateOf<List<PackageItem>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // With the Unit key the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { load(packages, error) }

    Refreshable(onRefresh = { load(packages, error) }) {
        PageScroll(spacing = 16.dp) {
            PageIntro("Paketi in cene, kot jih vidi stranka. Urejajo se v spletnem dashboardu.")

            error.value?.let { ErrorNote(it) }

            val list = packages.value
            when {
                // The loading row is hidden once an error exists, so a spinner never shows
                // together with the error note.
                list == null -> if (error.value == null) LoadingRow()
                list.isEmpty() -> EmptyState("Ni paketov.")
                else -> list.forEach { PackageCard(it) }
            }
        }
    }
}

private suspend fun load(
    packages: MutableState<List<PackageItem>?>,
    error: MutableState<String?>,
) {
    try {
        // The response bytes are read as UTF-8 text before JSON decoding.
        val raw = Api.request("/packages/all", "GET", null).decodeToString()
        // Prazen odgovor se dekodira kot "[]".
        packages.value = Api.json.decodeFromString(
            ListSerializer(PackageItem.serializer()),
            if (raw.isBlank()) "[]" else raw,
        )
        // A later successful load clears an earlier error, which removes the ErrorNote.
        error.value = null
    } catch (e: CancellationException) {
        // Cancellation, for example when the screen leaves composition mid-request, is rethrown so
        // it is not caught below and shown as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage
        // An empty list after a first failure shows the empty state under the error note; a loaded
        // list stays.
        if (packages.value == null) packages.value = emptyList()
    }
}

@Composable
private fun PackageCard(p: PackageItem) {
    Column(modifier = Modifier.brarovelCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // Weight 1 gives the text column all remaining width, pushing the badge to the right
            // edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(p.name, style = T.headline)
                // The event type line is drawn only when the package has one.
                p.eventType?.let { Text(it.label, style = T.caption, color = AppTheme.mist) }
            }
            if (!p.isActive) {
                Badge("Neaktiven", BadgeTone.Gray)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A null price shows fixed fallback text instead of an amount.
            Text(
                p.currentPriceCents?.let { SL.eur(it) } ?: "Po dogovoru",
                style = T.title3,
                color = AppTheme.accent,
            )
            // Without a current season a fixed note is shown in its place.
            val cs = p.currentSeason
            Text(
                if (cs != null) "${cs.name} (${cs.range})" else "Ta mesec v ceniku ni",
                style = T.caption,
                color = AppTheme.mist,
            )
        }

        // Null seasons are treated as an empty list, so the whole section is skipped.
        val seasons = p.seasons ?: emptyList()
        if (seasons.isNotEmpty()) {
            Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Eyebrow("Sezone")
                seasons.forEach { s ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            "${s.name} · ${s.range}",
                            style = T.caption,
                            color = AppTheme.mist,
                            modifier = Modifier.weight(1f),
                        )
                        Text(SL.eur(s.priceCents), style = T.caption.copy(fontWeight = FontWeight.Medium))
                    }
                }
            }
        }

        // The includes section, heading included, is drawn only when there is at least one item.
        if (p.includes.isNotEmpty()) {
            Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Eyebrow("Vključuje")
                p.includes.forEach { item ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Text("•", style = T.caption, color = AppTheme.accent)
                        Text(item, style = T.caption, color = Color.White.copy(alpha = 0.85f))
                    }
                }
            }
        }
    }
}

// Pull-to-refresh ovoj; dokler se nalaga,
// kazalec ostane viden (isRefreshing=true), nato se zloži.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Refreshable(onRefresh: suspend () -> Unit, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts false; only the launched refresh block sets it true.
    val refreshing = remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            scope.launch {
                refreshing.value = true
                try {
                    onRefresh()
                } finally {
                    // Reset in finally, so the indicator collapses even if onRefresh throws or the
                    // coroutine is cancelled.
                    refreshing.value = false
                }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        content()
    }
}
