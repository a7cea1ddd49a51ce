/*
 * A calendar day view. DaySheet turns the day string into a title and passes bookings, calendar
 * entries and an optional block record to DayContent, which shows each one as a tappable row and
 * offers the day's actions. A booking row pushes a detail screen onto the navigation stack, while
 * an entry row goes back to the caller through onEdit. Closing or reopening the day runs the
 * caller's suspend callbacks in a coroutine scope tied to the composition. One local busy flag,
 * shared by both block buttons, disables them while such a call runs.
 */
package si.brarovel.app.features.koledar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import si.brarovel.app.core.models.BlockedDate
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.CalendarEntry
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.features.dogodki.BookingDetailScreen

/** Vse, kar je na dnevu — bookingi, vpisi, zapore — plus akcije (nov vpis, zapri/odpri dan). */
@Composable
fun DaySheet(
    day: String,
    entries: List<CalendarEntry>,
    bookings: List<Booking>,
    blocked: BlockedDate?,
    canBlock: Boolean,
    onDismiss: () -> Unit,
    onEdit: (CalendarEntry) -> Unit,
    onNew: () -> Unit,
    onBlock: suspend (String) -> Unit,
    onUnblock: suspend () -> Unit,
) {
    // Any exception from parsing or formatting, such as a day that is not an ISO date, falls back
    // to the raw string, so the sheet still opens with a usable title.
    val title = try { SL.longDate(LocalDate.parse(day)) } catch (_: Throwable) { day }
    FullScreenSheet(title, onDismiss) {
        DayContent(
            entries = entries, bookings = bookings, blocked = blocked,
            canBlock = canBlock, onEdit = onEdit, onNew = onNew,
            onBlock = onBlock, onUnblock = onUnblock,
        )
    }
}

@Composable
private fun DayContent(
    entries: List<CalendarEntry>,
    bookings: List<Booking>,
    blocked: BlockedDate?,
    canBlock: Boolean,
    onEdit: (CalendarEntry) -> Unit,
    onNew: () -> Unit,
    onBlock: suspend (String) -> Unit,
    onUnblock: suspend () -> Unit,
) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // reason holds the text typed into the block form across recompositions. busy is set when a
    // block or unblock call is launched and cleared when that call returns.
    var reason by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    PageScroll(spacing = 16.dp) {
        // The empty state needs all three sources to be empty, and the "Nov vpis" button is still
        // rendered below it.
        if (bookings.isEmpty() && entries.isEmpty() && blocked == null) {
            EmptyState("Ta dan je prost.")
        }

        bookings.forEach { b ->
            val who = b.client?.name ?: "Brez stranke"
            // listOfNotNull drops a null venue, so a booking with no venue shows only the event
            // label and no trailing separator.
            val what = listOfNotNull(b.eventType.label, b.venue).joinToString(" · ")
            DayRow(who, what, AppTheme.accent) {
                // Booking rows do not use a callback. They push BookingDetailScreen for that
                // booking's id directly, under the title "Dogodek".
                nav.push("Dogodek") { BookingDetailScreen(b.id) }
            }
        }

        entries.forEach { e ->
            val who = e.title
            // Nulls are dropped first and empty strings after that, because timeLabel can return
            // "". For example, an entry with no times, a location and no author shows just the
            // location.
            val meta = listOfNotNull(
                timeLabel(e),
                e.location,
                e.author?.let { "vpisal ${it.name}" },
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            DayRow(who, meta, e.color.tint, onClick = { onEdit(e) })
        }

        blocked?.let { b ->
            Column(Modifier.brarovelCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    if (b.reason.isNullOrEmpty()) "Dan je zaprt" else "Dan je zaprt — ${b.reason}",
                    style = T.subheadline, color = AppTheme.redText,
                )
                // Only users with canBlock can reopen the day. Everyone else sees just the closed
                // notice and its reason.
                if (canBlock) GhostButton(
                    text = "Odpri dan",
                    enabled = !busy,
                    fullWidth = true,
                    onClick = { scope.launch { busy = true; onUnblock(); busy = false } },
                )
            }
        }

        PrimaryButton(text = "Nov vpis", onClick = onNew)

        // This form only shows when the day is not blocked, so it never appears together with the
        // closed-day card above.
        if (canBlock && blocked == null) {
            Column(Modifier.brarovelCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Eyebrow("Zapri dan")
                Text(
                    "Zaprt dan se strankam kaže kot zaseden.",
                    style = T.caption, color = AppTheme.mist,
                )
                BrarovelTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    placeholder = "Razlog (npr. dopust)",
                    textStyle = T.subheadline,
                )
                GhostButton(
                    text = "Zapri dan",
                    enabled = !busy,
                    onClick = { scope.launch { busy = true; onBlock(reason); busy = false } },
                )
            }
        }
    }
}

/**
 * All-day entries read "Cel dan". Otherwise start and end are joined with an en dash: 09:00 and
 * 11:00 give "09:00–11:00", a missing end gives just "09:00", and no times at all give "".
 */
private fun timeLabel(e: CalendarEntry): String {
    if (e.allDay) return "Cel dan"
    val s = e.startTime ?: ""
    val en = e.endTime ?: ""
    return if (en.isEmpty()) s else "$s–$en"
}

@Composable
private fun DayRow(title: String, meta: String, tint: Color, onClick: () -> Unit) {
    // Clipping before clickable keeps the touch ripple inside the card shape. The card styling
    // comes after it, inside the clickable area.
    Row(
        modifier = Modifier
            .clip(AppTheme.cardShape)
            .clickable(onClick = onClick)
            .brarovelCard(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Vertikalna barvna črta.
        Box(Modifier.width(3.dp).height(34.dp).background(tint, RoundedCornerShape(2.dp)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = T.subheadline.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty meta line is left out, so the row shows only the title next to the tint
            // bar.
            if (meta.isNotEmpty()) Text(meta, style = T.caption, color = AppTheme.mist, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null,
            tint = AppTheme.mist, modifier = Modifier.size(16.dp),
        )
    }
}
