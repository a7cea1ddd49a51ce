/*
 * Shows an overview of the year's figures and the upcoming bookings, grouped by month.
 * OverviewScreen starts from values held in ScreenCache, then load fetches both endpoints in
 * parallel, writes the results back to the cache and turns any failure into an error note. load
 * runs on first composition and again whenever RefreshBox calls it. Stats lays the figures out two
 * per row through StatTile, and BookingRow draws one booking with either its price or its status
 * badge.
 */
package si.brarovel.app.features.pregled

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.BookingStatus
import si.brarovel.app.core.models.Overview
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.SectionTitle
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.features.dogodki.BookingDetailScreen
import si.brarovel.app.features.dogodki.EventsListScreen
import si.brarovel.app.features.dogodki.RefreshBox
import si.brarovel.app.features.dogodki.ScreenCache

@Composable
fun OverviewScreen() {
    val nav = LocalNav.current

    // Starts from the last cached values so the screen fills at once while it reloads. Null means
    // nothing has loaded yet and shows a loading row.
    var stats by remember { mutableStateOf(ScreenCache.get<Overview>("overview.stats")) }
    var upcoming by remember { mutableStateOf(ScreenCache.get<List<Booking>>("overview.upcoming")) }
    var error by remember { mutableStateOf<String?>(null) }

    // Both requests run at the same time inside coroutineScope, so a failure in either cancels the
    // other and reaches the catch below. The figures may already be assigned when the list request
    // fails.
    suspend fun load() {
        try {
            coroutineScope {
                val s = async { overviewStats() }
                val u = async { overviewBookings() }
                stats = s.await(); upcoming = u.await()
            }
            // Runs only after both requests succeed, so a failed reload leaves the earlier cached
            // values in place for the next visit.
            ScreenCache.set("overview.stats", stats); ScreenCache.set("overview.upcoming", upcoming); error = null
        } catch (e: CancellationException) {
            throw e
        } catch (ex: Exception) {
            // Replaces only a null list, so the empty state shows instead of an endless loading
            // row. A list from the cache or an earlier load stays on screen under the error.
            error = ex.userMessage; if (upcoming == null) upcoming = emptyList()
        }
    }

    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // RefreshBox is given load itself, so a refresh goes through the same fetch, cache and error
    // handling as the first load.
    RefreshBox(::load) {
        PageScroll(spacing = 32.dp) {
            SectionTitle("Pregled")
            error?.let { ErrorNote(it) }

            Stats(stats)

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "PRIHAJAJO\u010cI DOGODKI",
                    style = T.caption2.copy(fontWeight = FontWeight.Bold),
                    color = AppTheme.mist.copy(alpha = 0.7f),
                    letterSpacing = T.eyebrow.letterSpacing,
                )
                TextButton(onClick = { nav.push("Dogodki") { EventsListScreen() } }) {
                    Text("Vsi dogodki", color = AppTheme.accent, style = T.caption.copy(fontWeight = FontWeight.Medium))
                }
            }

            // A local copy lets the null and empty checks smart-cast, which the delegated state
            // property does not allow.
            val up = upcoming
            when {
                up == null -> LoadingRow()
                // An empty list comes either from the server or from a failed first load that had
                // no cached list.
                up.isEmpty() -> EmptyState("Ni prihajajo\u010dih dogodkov")
                else -> byMonth(up).forEach { (month, list) ->
                    Column {
                        Text(
                            month.uppercase(),
                            style = T.caption2.copy(fontWeight = FontWeight.Bold),
                            color = AppTheme.mist,
                            letterSpacing = T.caption2.letterSpacing,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 8.dp),
                        )
                        list.forEach { b ->
                            val showPrice = b.status == BookingStatus.POTRJENO || b.status == BookingStatus.IZVEDENO
                            // The clip comes before clickable so the press ripple stays inside the
                            // card shape.
                            Box(
                                Modifier
                                    .padding(bottom = 8.dp)
                                    .clip(AppTheme.cardShape)
                                    .clickable { nav.push(null) { BookingDetailScreen(b.id) } }
                                    .brarovelCard(0.dp),
                            ) { BookingRow(b, !showPrice) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Stats(stats: Overview?) {
    // Until the figures load, each label falls back to its generic wording and each value is null,
    // so every tile shows a dash. The second tile labels next year as year + 1, so a year of 2030
    // gives a label ending in 2031.
    val tiles = listOf(
        (stats?.let { "Izvedeno ${it.year}" } ?: "Izvedeno letos") to stats?.let { "${it.completedThisYear}/${it.bookingsThisYear}" },
        (stats?.let { "Dogodki ${it.year + 1}" } ?: "Dogodki naslednje leto") to stats?.let { "${it.bookingsNextYear}" },
        (stats?.let { "Zaslu\u017eeno ${it.year}" } ?: "Zaslu\u017eeno letos") to stats?.let { SL.eur(it.earnedThisYearCents) },
        (stats?.let { "Celo leto ${it.year}" } ?: "Celo leto") to stats?.let { SL.eur(it.yearRevenueCents) },
        "Prenesene ponudbe" to stats?.let { "${it.offerDownloadCount}" },
    )
    // The column's background is the hairline colour and its children are spaced 1dp apart. That
    // colour shows through the gaps between the tiles' own backgrounds as thin divider lines.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppTheme.cardShape)
            .background(AppTheme.hairline)
            .border(1.dp, AppTheme.hairline, AppTheme.cardShape),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // The five tiles split into rows of 2, 2 and 1.
        tiles.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                row.forEach { (label, value) -> StatTile(label, value, Modifier.weight(1f)) }
                // Fills the empty half of a one-tile row so the last tile keeps half width,
                // leaving the hairline background visible beside it.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** The year's figures (GET /overview). */
private suspend fun overviewStats(): Overview = Api.get("/overview")

/** Upcoming bookings, earliest first (GET /overview/upcoming). */
private suspend fun overviewBookings(): List<Booking> = Api.get("/overview/upcoming")

/** One figure of the grid; a null value (not loaded yet) shows a dash. */
@Composable
private fun StatTile(label: String, value: String?, modifier: Modifier) {
    // The caller's modifier, which carries the row weight, is applied before the tile's own
    // background and padding.
    Column(
        modifier.background(AppTheme.nightSoft).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, style = T.caption, color = AppTheme.mist, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value ?: "\u2014", style = T.title3)
    }
}

/**
 * groupBy keeps the order in which each month first appears and the order of bookings inside each
 * month. A list sorted earliest first therefore gives months in date order, and bookings in the
 * same month and year share one heading.
 */
private fun byMonth(list: List<Booking>): List<Pair<String, List<Booking>>> =
    list.groupBy { SL.monthYear(it.eventDate) }.map { it.key to it.value }

@Composable
fun BookingRow(booking: Booking, showStatus: Boolean = false) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With softWrap off, the date always stays on one line at its full width.
        Text(SL.date(booking.eventDate), color = AppTheme.accent, softWrap = false, maxLines = 1, style = T.footnote.copy(fontFamily = FontFamily.Monospace))
        Spacer(Modifier.width(14.dp))
        // The middle column takes all remaining width, so long client names and details are cut
        // with an ellipsis instead of pushing the price or badge off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(booking.client?.name ?: "Brez stranke", style = T.subheadline.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a null venue or label, so no stray separator appears. A label
            // with no venue prints the label alone.
            Text(listOfNotNull(booking.eventType.label, booking.venue).joinToString(" \u00b7 "), color = AppTheme.mist, style = T.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        val cents = booking.priceCents
        // The status badge wins when it is requested. Otherwise a non-null price is shown, and a
        // null price shows nothing on the right. A price of 0 or less shows the placeholder text
        // in the muted caption style, while a positive amount goes through SL.eur in near-white.
        when {
            showStatus -> Badge(booking.status.label, booking.status.tone)
            cents != null -> {
                Text(
                    if (cents > 0) SL.eur(cents) else "Cena ni dolo\u010dena",
                    color = if (cents > 0) Color.White.copy(alpha = 0.85f) else AppTheme.mist.copy(alpha = 0.7f),
                    maxLines = 1,
                    style = if (cents > 0) T.subheadline else T.caption,
                )
            }
        }
    }
}
