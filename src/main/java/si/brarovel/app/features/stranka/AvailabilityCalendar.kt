/*
 * Shows a month grid of day availability for choosing a date, and loads each displayed month's
 * data from the server. The displayed month is the only navigation state. The year chips and the
 * arrow buttons change it, and each change relaunches the effect that requests that month's range
 * and replaces the days map. Each date is turned into a key with SL.isoDay, looked up in that map
 * and handed to AvailabilityDayCell. That cell decides the colours, the screen-reader text and
 * whether a tap reaches onSelect. The caller owns the selected date: the calendar reports taps and
 * highlights whatever date it is given, with null meaning no highlight.
 */
package si.brarovel.app.features.stranka

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.DayAvailability
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Chip
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/** Mesečni koledar zasedenosti; izbrani dan se sporoči prek onSelect. */
@Composable
fun AvailabilityCalendar(date: LocalDate?, onSelect: (LocalDate) -> Unit) {
    // Read on every recomposition rather than remembered. It sets the lower navigation bound, the
    // past flags and the today border.
    val today = LocalDate.now()

    /**
     * Prikazani mesec preživi spremembo konfiguracije.
     */
    var month by rememberSaveable { mutableStateOf(today.withDayOfMonth(1)) }
    // These three use plain remember, so they reset when the activity is recreated. The effect
    // then relaunches for the restored month and fills them again.
    var days by remember { mutableStateOf<Map<String, DayAvailability>>(emptyMap()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    /**
     * Izbira je omejena na tekoče leto in naslednji dve; pred tekoči mesec
     * se ne da iti.
     */
    val year = today.year
    val years = listOf(year, year + 1, year + 2)
    // The month state always holds a first-of-month date, so comparing it with the first of the
    // current month blocks going back before the current month.
    val atStart = month <= today.withDayOfMonth(1)
    // If the current year is Y, the last reachable month is December of Y+2, and the right arrow
    // is disabled from then on.
    val atEnd = month >= java.time.LocalDate.of(years.last(), 12, 1)

    // Ključ je mesec sam. Tako menjava pri istem mesecu ne osveži, ponovni ogled pa da.
    LaunchedEffect(month) {
        // The spinner next to the month label is visible from here until the finally block runs.
        loading = true
        val from = SL.isoDay(month)
        // The last day is derived rather than assumed. For a 30-day month,
        // plusMonths(1).minusDays(1) lands on the 30th, and February ends on the 28th or 29th.
        val to = SL.isoDay(month.plusMonths(1).minusDays(1))
        try {
            val bytes = Api.request("/availability/calendar?from=$from&to=$to", "GET", null)
            val body = bytes.decodeToString()
            // A blank body is parsed as an empty object, so no day gets an availability entry and
            // every day is drawn as free.
            days = Api.json.decodeFromString<Map<String, DayAvailability>>(
                MapSerializer(String.serializer(), DayAvailability.serializer()),
                body.ifBlank { "{}" }
            )
            // A successful load clears a message left by an earlier failed request.
            error = null
        } catch (e: CancellationException) {
            // Rethrown so that an effect cancelled by a month change mid-request stops quietly.
            // Without this, the generic catch below would swallow it and set the error text.
            throw e
        } catch (e: Exception) {
            error = "Zasedenosti ni mogoče prebrati. Poskusite znova."
        } finally {
            // Runs on success, failure and cancellation, so the spinner cannot stay on.
            loading = false
        }
    }

    Column(
        modifier = Modifier.brarovelCard(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Izbira leta: tekoče leto skoči na tekoči mesec, ostali na januar.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            years.forEach { y ->
                Chip("$y", y == month.year) {
                    // Tapping the chip of the year already shown does nothing. Picking a later
                    // year jumps to its January, and picking the current year returns to the
                    // current month, never to an earlier one.
                    if (y != month.year) month = if (y != year) java.time.LocalDate.of(
                        y,
                        1,
                        1
                    ) else today.withDayOfMonth(1)
                }
            }
        }
        // Premik po mesecih znotraj dovoljenega obsega.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A disabled arrow stays in place, only faded, so the month label does not shift
            // sideways.
            AvailabilityArrow(
                icon = Icons.Outlined.ChevronLeft,
                description = "Prejšnji mesec",
                enabled = !atStart
            ) { month = month.minusMonths(1) }
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Crossfades the month label whenever the month state changes; the label
                // composable itself is supplied from AvailabilityCalendarAnimatedContent.
                AnimatedContent(
                    targetState = month,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "mesec",
                    content = AvailabilityCalendarAnimatedContent.monthLabelContent,
                )
                if (loading) {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(
                        Modifier.size(14.dp),
                        color = AppTheme.accent,
                        strokeWidth = 1.5.dp
                    )
                }
            }
            AvailabilityArrow(
                icon = Icons.Outlined.ChevronRight,
                description = "Naslednji mesec",
                enabled = !atEnd
            ) { month = month.plusMonths(1) }
        }

        // Dnevi v tednu, od ponedeljka.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The order starts on Monday to match the leading offset computed below.
            listOf("po", "to", "sr", "če", "pe", "so", "ne").forEach { n ->
                Text(
                    n,
                    Modifier.weight(1f),
                    color = AppTheme.mist,
                    textAlign = TextAlign.Center,
                    style = T.caption2
                )
            }
        }

        // Prazne celice pred prvim dnem meseca; ponedeljek je 0.
        val leading = month.dayOfWeek.value - 1
        // Example: a 31-day month starting on Wednesday has dayOfWeek value 3, so it gets 2 empty
        // cells plus 31 dates, 33 cells in total.
        val cells = List(leading) { null } +
                (1..month.lengthOfMonth()).map { month.withDayOfMonth(it) }

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The 33 cells of that example become four full weeks and a last row of 5.
            cells.chunked(7).forEach { week ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    week.forEach { d ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // A date with no entry in the map passes null availability and is
                            // drawn as free. The empty leading cells get a 40 dp spacer to keep
                            // the row height.
                            if (d != null) AvailabilityDayCell(
                                day = d.dayOfMonth,
                                availability = days[SL.isoDay(d)],
                                past = d < today,
                                today = d == today,
                                selected = date == d
                            ) { onSelect(d) }
                            else Spacer(Modifier.height(40.dp))
                        }
                    }
                    // Pads a short last week with weighted spacers so its cells keep the same
                    // width as the full rows; in the 33-cell example it adds 2.
                    repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        // The legend explains only the red fill, the same colour the cell uses for full days that
        // are not ZADRZANO.
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(8.dp).background(AppTheme.red.copy(0.85f), CircleShape)
                )
                Spacer(Modifier.width(5.dp))
                Text("zasedeno", color = AppTheme.mist, style = T.caption2)
            }
        }

        // The error stays visible until a later request succeeds.
        error?.let { Text(it, color = AppTheme.redText, style = T.caption) }
    }
}

/**
 * A 32 dp circular arrow button. When disabled it ignores taps and is drawn at 25 percent opacity.
 */
@Composable
private fun AvailabilityArrow(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Clipping before clickable keeps the press indication inside the circle.
    Box(
        Modifier
            .size(32.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.25f),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            icon,
            description,
            Modifier.size(22.dp),
            AppTheme.accent
        )
    }
}

/**
 * Draws one day and decides its look, its screen-reader text and whether it can be tapped.
 */
@Composable
private fun AvailabilityDayCell(
    day: Int,
    availability: DayAvailability?,
    past: Boolean,
    today: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Zaseden, opcija ali zadržan dan ni na voljo za izbiro.
    val full = availability == DayAvailability.ZASEDENO ||
            availability == DayAvailability.OPCIJA || availability == DayAvailability.ZADRZANO
    // ZADRZANO counts as full but gets its own look: dim text, a faint background and a
    // strike-through.
    val held = availability == DayAvailability.ZADRZANO
    // The click modifier is attached only when this is true, so past or full days never call
    // onSelect.
    val tappable = !past && !full
    // The first matching branch wins. A selected day uses ink text even if full, a full
    // non-ZADRZANO day uses white, and a ZADRZANO day uses 30 percent white even when past.
    val textColor = when {
        selected -> AppTheme.ink; full && !held -> Color.White; else -> if (held) Color.White.copy(
            0.3f
        ) else if (past) Color.White.copy(0.2f) else Color.White
    }
    val bg = when {
        // The selected accent wins over every availability colour.
        selected -> AppTheme.accent; full && !held -> AppTheme.red.copy(0.85f); held -> Color.White.copy(
            0.05f
        ); else -> AppTheme.night
    }
    // Opis za bralnike zaslona vsebuje tudi stanje dneva.
    val what = when {
        // The checks are ordered, so a past OPCIJA day is read as zasedeno, not preteklo. A free
        // day 5 that is today reads "5., danes, prosto".
        held -> ", ni na voljo"; full -> ", zasedeno"; past -> ", preteklo"; else -> ", prosto"
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .alpha(if (full && past) 0.4f else 1f)
            .clip(RoundedCornerShape(8.dp))
            .background(bg, RoundedCornerShape(8.dp))
            .border(
                1.dp,
                if (today) Color.White.copy(0.7f) else Color.Transparent,
                RoundedCornerShape(8.dp)
            )
            .then(if (tappable) Modifier.clickable(onClick = onClick) else Modifier)
            .semantics { contentDescription = "$day" + (if (today) "., danes" else ".") + what },
        contentAlignment = Alignment.Center
    ) {
        // The tnum feature gives every digit the same width, so the numbers line up across the
        // grid.
        Text(
            "$day",
            color = textColor,
            style = T.subheadline.copy(
                fontWeight = if (selected || (full && !held)) FontWeight.SemiBold else FontWeight.Normal,
                fontFeatureSettings = "tnum",
                textDecoration = if (held) TextDecoration.LineThrough else null
            )
        )
    }
}
