/*
 * Lists the venue's inquiries from the API, with a chip toggle between all of them and only unpaid
 * ones, and opens a detail screen for a tapped card or for an inquiry id left in PushRouter by a
 * notification. Each filter's last list is kept in ScreenCache under its own key, so a switch or
 * revisit shows it at once while a LaunchedEffect reloads it. The detail screen holds its own copy
 * of the inquiry and PATCHes status changes chosen from a dropdown. It then replaces that copy
 * with the server's reply and calls back into the list's load so the list follows. Failures become
 * a user message shown above the content, while coroutine cancellation is rethrown.
 */
package si.brarovel.app.features.rezervacije

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Inquiry
import si.brarovel.app.core.models.InquiryStatus
import si.brarovel.app.core.models.Page
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.ChipRow
import si.brarovel.app.core.ui.EmailLink
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PhoneLink
import si.brarovel.app.core.ui.Phone
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.SectionTitle
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.features.dogodki.BookingDetailScreen
import si.brarovel.app.features.dogodki.RefreshBox
import si.brarovel.app.features.dogodki.ScreenCache

/** "Rezervacije" — the venue's inquiries, optionally only the unpaid ones. */
@Composable
fun InquiriesScreen() {
    // Read here so openDetail can push onto the same navigation stack from list taps and from the
    // push handler.
    val nav = LocalNav.current
    // When set, only bookings that are not paid yet are listed.
    var onlyUnpaid by rememberSaveable { mutableStateOf(false) }
    // Last loaded list, shown instantly on re-visit (ScreenCache).
    var items by remember { mutableStateOf(ScreenCache.get<List<Inquiry>>("inquiries.$onlyUnpaid")) }
    // Set by a failed load or a failed push lookup, and cleared by the next successful load.
    var error by remember { mutableStateOf<String?>(null) }

    // Fetches the list for the filter current at call time, shows it only if that filter is still
    // selected, and caches it under that filter's key. It is called on start, on each filter
    // change, on pull-to-refresh, and by the detail screen after a status change.
    suspend fun load() {
        // Snapshot of the filter. If the user switches from all to unpaid while the request for
        // all is in flight, the reply is cached under "inquiries.false" but not shown, because
        // onlyUnpaid is true by then.
        val unpaid = onlyUnpaid
        try {
            val text = Api.request("/inquiries${if (unpaid) "?nedokoncane=1" else ""}", "GET", null).decodeToString()
            // A blank body is decoded as an empty JSON object instead of as empty input.
            val page = Api.json.decodeFromString(Page.serializer(Inquiry.serializer()), text.ifBlank { "{}" })
            if (unpaid == onlyUnpaid) items = page.items   // drop a response for a filter no longer shown
            // Written even when the reply is not shown, so a later switch back to that filter
            // starts from fresh data.
            ScreenCache.set("inquiries.$unpaid", page.items)
            error = null
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen or changing the filter cancels the request
            // instead of showing it as an error.
            throw e
        } catch (e: Exception) {
            error = e.userMessage
            // A failed reload keeps the shown list. An unloaded one becomes empty rather than staying
            // null, so the error shows above the empty-state text instead of a loading block that
            // never ends.
            if (items == null) items = emptyList()
        }
    }

    // The detail screen gets this screen's load as its change callback, so a status edit reloads
    // the list with whatever filter is selected then.
    fun openDetail(inquiry: Inquiry) {
        nav.push("Rezervacija") {
            InquiryDetailScreen(inquiry) { load() }
        }
    }

    // Runs on first composition and on every toggle. It first swaps in the cached list for the new
    // filter, or null, which shows the loading row, and only then fetches.
    LaunchedEffect(onlyUnpaid) { items = ScreenCache.get<List<Inquiry>>("inquiries.$onlyUnpaid"); load() }

    // Push tapped at app level (possibly before this screen was on top): resolve the
    // inquiry by id and open its detail, independent of what is shown now.
    val pendingInquiryID = PushRouter.inquiryID
    // Keyed on the id value, so it runs again whenever PushRouter gets a new one.
    LaunchedEffect(pendingInquiryID) {
        // The id is read again and cleared before the request. This keeps the same notification
        // from opening the detail a second time when this effect restarts.
        val id = PushRouter.inquiryID ?: return@LaunchedEffect
        PushRouter.inquiryID = null
        try {
            val text = Api.request("/inquiries/$id", "GET", null).decodeToString()
            openDetail(Api.json.decodeFromString(Inquiry.serializer(), text.ifBlank { "{}" }))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed lookup shows its message on the list screen, and nothing is pushed.
            error = e.userMessage
        }
    }

    // Pull-to-refresh reloads with the current filter, and the shown list stays in place until the
    // reply arrives.
    RefreshBox(onRefresh = { load() }) {
        PageScroll {
            SectionTitle("Rezervacije")
            // Index 0 is the unpaid-only chip, and selecting a chip only flips onlyUnpaid. The
            // LaunchedEffect keyed on it does the reload.
            SegmentedControl(
                options = listOf("Stranke preview" to true, "Vsi dogodki" to false),
                selected = onlyUnpaid,
                onSelect = { onlyUnpaid = it },
            )
            error?.let { ErrorNote(it) }
            when {
                // Null only before the first load for this filter has finished or failed, because
                // load turns a failed first load into an empty list.
                items == null -> LoadingRow()
                items!!.isEmpty() -> EmptyState(
                    if (onlyUnpaid) "Ni neporavnanih rezervacij" else "Ni rezervacij",
                )
                else -> items!!.forEach { inquiry ->
                    InquiryCard(inquiry, onClick = { openDetail(inquiry) })
                }
            }
        }
    }
}

/** One line: "Wedding · Sat, 3 July 2027 · Budva · 120 gostov". */
val Inquiry.summary: String
    get() {
        // Starts with the event type and always adds a date part. For example, with no date, an
        // empty venue and 80 guests, the result is "label · termin ni določen · 80 gostov".
        val parts = mutableListOf(eventType.label)
        parts.add(eventDate?.let { SL.date(it) } ?: "termin ni določen")
        // Null and empty venues are both skipped, so no empty segment appears between separators.
        venue?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        guestCount?.let { parts.add("$it gostov") }
        return parts.joinToString(" · ")
    }

@Composable
fun InquiryCard(inquiry: Inquiry, onClick: (() -> Unit)? = null) {
    // The card is clickable only when onClick is given. It is clipped before clickable so the
    // touch ripple follows the card shape.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .clip(AppTheme.cardShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .brarovelCard(),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A weight with fill = false lets a long name shrink and ellipsize while the status
            // badge keeps its room.
            Text(inquiry.name, style = T.subheadline.copy(fontWeight = FontWeight.Medium),
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            Badge(inquiry.status.label, inquiry.status.tone)
        }
        Text(inquiry.summary, style = T.caption, color = AppTheme.mist)
        Text(inquiry.email + " · " + Phone.format(inquiry.phone),
            style = T.caption, color = Color.White.copy(alpha = 0.75f),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null or empty message adds no row, and a long one is cut to two lines.
        inquiry.message?.takeIf { it.isNotEmpty() }?.let {
            Text(it, style = T.caption, color = AppTheme.mist, maxLines = 2,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        }
        // Only a paid booking has a booking number.
        inquiry.reference?.let {
            // Text returns Unit, so this let is non-null whenever reference is set, and the
            // fallback after ?: is shown only when reference is null.
            Text(it, style = T.caption.copy(fontFamily = FontFamily.Monospace), color = AppTheme.accent,
                modifier = Modifier.padding(top = 2.dp))
        } ?: Text("Brez številke — ara še ni plačana", style = T.caption2, color = AppTheme.mist,
            modifier = Modifier.padding(top = 2.dp))
    }
}

@Composable
fun InquiryDetailScreen(initial: Inquiry, onChanged: suspend () -> Unit) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Keyed on the id, so a different inquiry resets the local copy. With the same id, a status
    // already updated here survives recomposition even though initial is stale.
    var inquiry by remember(initial.id) { mutableStateOf(initial) }
    var error by remember { mutableStateOf<String?>(null) }
    // While true the status menu ignores taps, so a second PATCH cannot be started from it before
    // the first one ends.
    var busy by remember { mutableStateOf(false) }

    // Sends {"status": raw} for this inquiry and replaces the local copy with the server's
    // version. Only after that does it await onChanged. The finally block clears busy on success,
    // failure and cancellation alike.
    fun update(status: InquiryStatus) {
        scope.launch {
            busy = true
            try {
                val text = Api.request("/inquiries/${inquiry.id}", "PATCH", body("status" to status.raw)).decodeToString()
                inquiry = Api.json.decodeFromString(Inquiry.serializer(), text.ifBlank { "{}" })
                error = null
                // Runs only after the new state is shown, so the list reload cannot delay the
                // detail update.
                onChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.userMessage
            } finally {
                busy = false
            }
        }
    }

    PageScroll {
        error?.let { ErrorNote(it) }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.brarovelCard()) {
            Row(verticalAlignment = Alignment.Top) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
                    Text(inquiry.name, style = T.headline)
                    inquiry.contactName?.takeIf { it.isNotEmpty() }?.let {
                        Text("Kontakt: $it", style = T.caption, color = AppTheme.mist)
                    }
                    Text(inquiry.summary, style = T.caption, color = AppTheme.mist)
                }
                Spacer(Modifier.width(8.dp))
                // Disabled while an update is running, so the dropdown cannot open until busy is
                // cleared.
                StatusMenu(inquiry.status, enabled = !busy) { update(it) }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(top = 2.dp),
            ) {
                PhoneLink(inquiry.phone)
                EmailLink(inquiry.email)
            }
            // Only a paid booking has a booking number.
            inquiry.reference?.let {
                Text("Številka naročila: $it", style = T.caption.copy(fontFamily = FontFamily.Monospace), color = AppTheme.accent)
            }
            Text("Oddano ${SL.dateTime(inquiry.createdAt)}", style = T.caption2,
                color = AppTheme.mist.copy(alpha = 0.8f))
        }

        // The services, message and note sections each appear only when their value is present and
        // not empty.
        inquiry.services?.takeIf { it.isNotEmpty() }?.let { services ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.brarovelCard()) {
                Eyebrow("Storitve")
                Text(services.joinToString(" · "), style = T.subheadline)
            }
        }
        inquiry.message?.takeIf { it.isNotEmpty() }?.let { message ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.brarovelCard()) {
                Eyebrow("Sporočilo stranke")
                Text(message, style = T.subheadline)
            }
        }
        inquiry.internalNote?.takeIf { it.isNotEmpty() }?.let { note ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.brarovelCard()) {
                Eyebrow("Interna opomba")
                Text(note, style = T.subheadline, color = AppTheme.mist)
            }
        }
        // Questionnaires on the booking and the status of each.
        inquiry.booking?.formResponses?.takeIf { it.isNotEmpty() }?.let { formResponses ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.brarovelCard()) {
                Eyebrow("Vprašalniki")
                // One row per questionnaire linked to the booking, with that questionnaire's
                // status as a badge.
                formResponses.forEach { link ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(link.form.title, style = T.subheadline, modifier = Modifier.weight(1f))
                        Badge(link.status.label, link.status.tone)
                    }
                }
            }
        }
        // Shown only when the inquiry has a booking with an id. It pushes the booking detail with
        // a null title.
        inquiry.booking?.id?.let { bookingId ->
            GhostButton("Odpri dogodek", onClick = { nav.push(null) { BookingDetailScreen(bookingId) } })
        }
    }
}

/** One chip per option; the chip of [selected] is highlighted. */
@Composable
private fun <V> SegmentedControl(options: List<Pair<String, V>>, selected: V, onSelect: (V) -> Unit) =
    ChipRow(options.map { it.first }, options.indexOfFirst { it.second == selected }) { onSelect(options[it].second) }

/** A tappable status pill that opens a dropdown of every status. */
@Composable
private fun StatusMenu(status: InquiryStatus, enabled: Boolean, onSelect: (InquiryStatus) -> Unit) {
    // Local to this menu. It is set by a tap on the pill and cleared by dismissal or by a choice.
    var open by remember { mutableStateOf(false) }
    Box {
        // With enabled false the pill still shows the status, but taps do not open the menu.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(AppTheme.fieldShape)
                .clickable(enabled = enabled) { open = true }
                .padding(2.dp),
        ) {
            Badge(status.label, status.tone)
            Icon(Icons.Outlined.ExpandMore, contentDescription = null, tint = AppTheme.mist, modifier = Modifier.size(14.dp))
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = AppTheme.nightSoft,
        ) {
            // Lists every status in declaration order and puts a check next to the current one.
            // Choosing the status already shown still calls onSelect.
            InquiryStatus.entries.forEach { next ->
                DropdownMenuItem(
                    text = {
                        Text(next.label, style = T.subheadline)
                    },
                    leadingIcon = if (next == status) {
                        { Icon(Icons.Outlined.Check, contentDescription = null, tint = AppTheme.mist, modifier = Modifier.size(16.dp)) }
                    } else null,
                    onClick = { open = false; onSelect(next) },
                )
            }
        }
    }
}
