package si.brarovel.app.features.stranke

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.ClientDetail
import si.brarovel.app.core.models.Inquiry
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Card
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.FilterBar
import si.brarovel.app.core.ui.InlineAlert
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.RouteId
import si.brarovel.app.core.ui.Rule
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.SkeletonList
import si.brarovel.app.core.ui.StatusDot
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelField
import si.brarovel.app.core.ui.localNav

@Composable
fun ClientsScreen() {
    ClientsState.ensureOwner()
    val state = ClientsState
    val nav = localNav.current
    // A new search value cancels the running effect, including a pending delay, so only the last
    // value typed within 250 ms reaches load().
    LaunchedEffect(state.search) {
        // Debounce typing before reloading
        if (state.search.isNotEmpty()) delay(250)
        state.load()
    }

    Refreshable(onRefresh = { state.load() }) {
        PageScroll(spacing = 16.dp) {
            FilterBar {
                SearchField(value = state.search, onValueChange = { state.search = it })
            }
            if (!state.loaded) SkeletonList(4)
            else if (state.clients.isEmpty()) {
                EmptyState(Icons.Outlined.Person, "Ni strank", "Stranke se doda\u0161ajo ob prvem razgovoru ali rezervaciji.")
            } else {
                Column { state.clients.forEachIndexed { i, c ->
                    Column(Modifier.clickable { nav.push(RouteId.ClientDetail(c.id, c.name)) }.padding(vertical = 12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(c.name, style = T.body.copy(fontWeight = FontWeight.Medium))
                                // If a client has neither email nor phone, this line is an empty
                                // Text.
                                Text(listOfNotNull(c.email, c.phone).joinToString(" \u00b7 "), color = AppTheme.smoke, style = T.bodySmall)
                            }
                            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(14.dp), tint = AppTheme.smoke)
                        }
                    }
                    // Rules go only between rows. For example, 3 clients get 2 rules.
                    if (i < state.clients.size - 1) Rule()
                } }
            }
        }
    }
}

@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().brarovelField(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Outlined.Search, null, Modifier.size(16.dp), tint = AppTheme.mist)
        Box(Modifier.weight(1f)) {
            // The placeholder sits under the text field in the same Box and is drawn only while
            // the value is empty.
            if (value.isEmpty()) Text("Iskanje po imenu, e-po\u0161ti, telefonu", color = AppTheme.mist.copy(alpha = 0.6f), maxLines = 1, style = T.body)
            BasicTextField(value, onValueChange, Modifier.fillMaxWidth(),
                textStyle = T.body, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
                singleLine = true, cursorBrush = SolidColor(AppTheme.accent))
        }
        // Clearing sets an empty search, which skips the debounce and reloads at once.
        if (value.isNotEmpty()) Icon(Icons.Filled.Cancel, "Po\u010disti", Modifier.size(16.dp).clip(CircleShape).clickable { onValueChange("") }, tint = AppTheme.mist)
    }
}

@Composable
fun ClientDetailScreen(clientId: String, name: String) {
    ClientsState.ensureOwner()
    val nav = localNav.current
    // Detail comes from a map on ClientsState, so a detail loaded earlier is drawn at once and
    // replaced when load() succeeds.
    val detail = ClientsState.details[clientId]
    var loadError by remember { mutableStateOf<String?>(null) }
    suspend fun load() {
        try {
            // A blank body becomes "{}" so the decoder gets an empty object rather than no input.
            // Whether that decodes depends on the defaults in ClientDetail; if it does not, the
            // thrown error is shown as loadError.
            ClientsState.details[clientId] =
                Api.json.decodeFromString<ClientDetail>(Api.request("/clients/$clientId", "GET", null).decodeToString().ifBlank { "{}" })
            loadError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed load leaves any earlier detail in place, and the alert appears above it.
            loadError = e.userMessage
        }
    }
    // The effect is keyed on clientId, so it loads once per client, not on every recomposition.
    LaunchedEffect(clientId) { load() }

    Refreshable(onRefresh = { load() }) {
        PageScroll(spacing = 24.dp) {
            loadError?.let { InlineAlert(it) }
            // The skeleton shows only while nothing is loaded for this id. When the first load
            // fails, the alert and the skeleton show together.
            if (detail == null) SkeletonList(3)
            else {
                Card(inset = 16) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(detail.client.name, style = T.h2)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            detail.client.event_type?.let {
                                Eyebrow(it.label, accent = true)
                            }
                            Text("Aktivna ${SL.shortDate(detail.client.created_on)}", style = T.bodySmall, color = AppTheme.mist)
                        }
                        // takeIf drops the contact line when both email and phone are null,
                        // instead of drawing an empty Text.
                        listOfNotNull(detail.client.email, detail.client.phone).takeIf { it.isNotEmpty() }?.let {
                            Text(it.joinToString(" \u00b7 "), style = T.bodySmall, color = AppTheme.smoke)
                        }
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Eyebrow("Povpra\u0161evanja · ${detail.inquiries.size}")
                    Card(inset = 0) {
                        if (detail.inquiries.isEmpty()) {
                            Text("Ni povpra\u0161evanj", color = AppTheme.smoke, modifier = Modifier.padding(16.dp))
                        } else Column {
                            detail.inquiries.forEachIndexed { i, inq ->
                                Row(Modifier.clickable { nav.push(RouteId.Inquiry(inq.id, inq.eventType.label)) }
                                    .padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(inq.eventType.label, style = T.body)
                                        Text(inq.summary, style = T.bodySmall, color = AppTheme.smoke)
                                    }
                                    StatusDot(inq.status.dotColor)
                                }
                                if (i < detail.inquiries.size - 1) Rule()
                            }
                        }
                    }
                }

                // The reservation section is left out when the list is empty. Inquiries instead
                // show a "Ni povpraševanj" line.
                if (detail.reservations.isNotEmpty()) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Eyebrow("Rezervacije")
                    Card(inset = 0) { Column { detail.reservations.forEachIndexed { i, r ->
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("#${r.number}", style = T.body.copy(fontWeight = FontWeight.Medium))
                                Text("${SL.date(r.movie_date)} \u00b7 ${r.tickets.size} karte", style = T.bodySmall, color = AppTheme.smoke)
                            }
                            Text(SL.eur(r.total), style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, fontFamily = FontFamily.Monospace))
                        }
                        if (i < detail.reservations.size - 1) Rule()
                    } } }
                }
            }
        }
    }
}

/**
 * The date part is never dropped, because a missing date becomes "termin ni določen". Venue is
 * dropped when null or empty, and guest count when null. Example: "label · date · venue · 40
 * gostov".
 */
private val Inquiry.summary: String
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
