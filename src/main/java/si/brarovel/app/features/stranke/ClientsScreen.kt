/*
 * Two Compose screens list clients and show one client's detail, and both read and write the
 * shared ClientsState object. ClientsScreen reloads that state whenever its search value changes.
 * ClientDetailScreen fetches one client by GET, decodes it as ClientDetail and stores it in
 * ClientsState.details under its id, so a client already loaded shows at once while the fetch
 * runs. Both screens wrap their scrolling page in Refreshable, which runs the same load on a pull
 * gesture. Inquiry.summary builds the one-line text for an inquiry.
 */
package si.brarovel.app.features.stranke

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.ClientDetail
import si.brarovel.app.core.models.Inquiry
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelField
import si.brarovel.app.core.ui.LocalNav

@Composable
fun ClientsScreen() {
    // ensureOwner is called before the state is read, on every composition of this screen.
    ClientsState.ensureOwner()
    val state = ClientsState
    val nav = LocalNav.current
    // The effect is keyed on the search text, so each change cancels the one still waiting and
    // only the last value typed reaches load(). An empty search skips the delay and reloads at
    // once.
    LaunchedEffect(state.search) {
        // Debounce typing before reloading
        if (state.search.isNotEmpty()) delay(250)
        state.load()
    }

    // A pull refresh calls load() directly, with no debounce.
    Refreshable(onRefresh = { state.load() }) {
        PageScroll(spacing = 16.dp) {
            ClientsListContent(state, nav)
        }
    }
}

@Composable
internal fun SearchField(value: String, onValueChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().brarovelField(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Outlined.Search, null, Modifier.size(16.dp), tint = AppTheme.mist)
        Box(Modifier.weight(1f)) {
            // The placeholder sits under the text field in the same Box and shows only while the
            // value is empty.
            if (value.isEmpty()) Text("Iskanje po imenu, e-po\u0161ti, telefonu", color = AppTheme.mist.copy(alpha = 0.6f), maxLines = 1, style = T.body)
            BasicTextField(value, onValueChange, Modifier.fillMaxWidth(),
                textStyle = T.body.copy(color = Color.White), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
                singleLine = true, cursorBrush = SolidColor(AppTheme.accent))
        }
        // Tapping the clear icon sends an empty string through onValueChange, the same path as
        // typing.
        if (value.isNotEmpty()) Icon(Icons.Filled.Cancel, "Po\u010disti", Modifier.size(16.dp).clip(CircleShape).clickable { onValueChange("") }, tint = AppTheme.mist)
    }
}

@Composable
fun ClientDetailScreen(clientId: String, name: String) {
    ClientsState.ensureOwner()
    val nav = LocalNav.current
    // This reads the shared cache and is null until the first fetch for this id succeeds.
    val detail = ClientsState.details[clientId]
    // The error is remembered per composition, not per clientId, and a later successful load
    // clears it.
    val loadError = remember { mutableStateOf<String?>(null) }
    suspend fun load() {
        try {
            ClientsState.details[clientId] =
                Api.json.decodeFromString<ClientDetail>(Api.request("/clients/$clientId", "GET", null).decodeToString().ifBlank { "{}" })
            loadError.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed load leaves any earlier detail in place, and the error appears above it.
            loadError.value = e.userMessage
        }
    }
    LaunchedEffect(clientId) { load() }

    Refreshable(onRefresh = { load() }) {
        PageScroll(spacing = 24.dp) {
            ClientDetailColumnContent(detail, loadError, nav)
        }
    }
}

/**
 * Parts are joined with " · ", and a null or empty venue or a null guestCount is left out. For
 * example, a null date, no venue and 120 guests give the label, then "termin ni določen", then
 * "120 gostov".
 */
internal val Inquiry.summary: String
    get() = listOfNotNull(
        eventType.label,
        eventDate?.let { SL.date(it) } ?: "termin ni dolo\u010den",
        venue?.takeIf { it.isNotEmpty() },
        guestCount?.let { "$it gostov" },
    ).joinToString(" \u00b7 ")

/** Pull-to-refresh wrapper shared by the client screens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Refreshable(onRefresh: suspend () -> Unit, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch { refreshing = true; try { onRefresh() } finally { refreshing = false } }
        },
        modifier = Modifier.fillMaxSize(),
    ) { content() }
}
