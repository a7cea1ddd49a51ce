package si.brarovel.app.features.finance

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Payout
import si.brarovel.app.core.models.PayoutSummary
import si.brarovel.app.core.models.Revenue
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.ErrorBanner
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.core.ui.brarovelFilled

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FinanceScreen() {
    val scope = rememberCoroutineScope()
    var revenue by remember { mutableStateOf<Revenue?>(null) }
    var summary by remember { mutableStateOf<PayoutSummary?>(null) }
    var payouts by remember { mutableStateOf<List<Payout>?>(null) }
    var member by rememberSaveable { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busyId by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }

    suspend fun loadPayouts() {
        try {
            // A null member means no filter, so every member's payouts are requested.
            val q = member?.let { "?userId=$it" } ?: ""
            val text = Api.request("/payouts$q", "GET", null).decodeToString()
            payouts = Api.json.decodeFromString(ListSerializer(Payout.serializer()), text.ifBlank { "{}" })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the list becomes empty rather than null, so the payouts panel stops
            // showing its loading text.
            error = e.userMessage; payouts = emptyList()
        }
    }

    suspend fun load() {
        try {
            // If either request fails, coroutineScope cancels the other and rethrows into the
            // catch below. Revenue is assigned before summary is awaited, so a summary failure can
            // still leave a fresh revenue value.
            coroutineScope {
                val r = async { Api.get<Revenue>("/reports/revenue") }
                val s = async { Api.get<PayoutSummary>("/payouts/summary") }
                revenue = r.await()
                summary = s.await()
            }
            // The error is cleared only when both requests succeed.
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.userMessage
        }
        // Payouts load even after a failed summary and may set their own error.
        loadPayouts()
    }

    LaunchedEffect(Unit) { load() }
    // Set to true so the first run of the effect below is skipped, because the launch effect above
    // already loads payouts through load().
    var firstMember by remember { mutableStateOf(true) }
    LaunchedEffect(member) {
        // Later member changes reload only payouts, not revenue or summary.
        if (firstMember) { firstMember = false; return@LaunchedEffect }
        loadPayouts()
    }

    fun settle(p: Payout) {
        scope.launch {
            // busyId disables only this row's settle button, and finally clears it on success or
            // failure.
            busyId = p.id
            try {
                Api.send("/payouts/${p.id}/settle", "PATCH")
                load()
            } catch (e: Exception) {
                error = e.userMessage
            } finally {
                busyId = null
            }
        }
    }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
    ) {
     PageScroll(spacing = 28.dp) {
        ErrorBanner(error)
        SL.Panel("Pregled", subtitle = "Prihodek in stroški iz vseh dogodkov") {
            val r = revenue
            if (r == null) {
                Text("Nalagam…", color = AppTheme.mist, style = T.subheadline)
            } else {
                // Kinds with neither revenue nor cost are left out, so the empty state appears
                // only when every kind is zero.
                val items = R.kindItems
                    .map { RevenueRow(SL.eventKind(it.key).rawValue, it.label, r[it.key] ?: EventTotals()) }
                    .filter { it.t.revenueCents > 0 || it.t.costCents > 0 }
                // Profit is summed from the rows shown, while the outstanding amount below comes
                // from r.totals.
                val profit = items.sumOf { it.t.profitCents }
                if (items.isEmpty()) {
                    Text("Še ni dogodkov.", color = AppTheme.mist, style = T.subheadline)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        items.forEach { row ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                                        KindIcon(row.kindId)
                                        Text(row.label, style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
                                    }
                                    Text("${row.t.count}/${row.t.capacity} mest", color = AppTheme.mist, style = T.caption)
                                    Text(
                                        "Prihodek skupaj: ${SL.eur(row.t.revenueCents)} · Stroški skupaj: ${SL.eur(row.t.costCents)}",
                                        color = AppTheme.mist.copy(alpha = 0.8f), style = T.caption,
                                    )
                                    // Outstanding amounts show only when positive.
                                    if (row.t.due > 0) {
                                        Text("Treba plačati: ${SL.eur(row.t.due)}", color = AppTheme.accent, style = T.caption, fontWeight = FontWeight.SemiBold)
                                    }
                                }
                                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    Text(SL.eur(row.t.revenueCents), style = T.headline)
                                    Text("neto ${SL.eur(row.t.profitCents)}",
                                        color = if (row.t.profitCents < 0) AppTheme.accent else AppTheme.mist, style = T.caption)
                                }
                            }
                        }
                        // An empty 1dp column acts as the divider line.
                        Column(Modifier.fillMaxWidth().background(AppTheme.cardStroke).height(1.dp)) {}
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text("Skupni dobiček", style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
                                Text("prihodek minus stroški · manjka ${SL.eur(r.totals.due)}", color = AppTheme.mist, style = T.caption)
                            }
                            Text(SL.eur(profit), style = T.title3,
                                color = if (profit < 0) AppTheme.accent else Color(0xFF67E8F9))
                        }
                    }
                }
            }
        }

        // Obveznosti izvajalcev — per member, settle actions
        SL.Panel("Obveznosti izvajalcev") {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                PrimaryButton("Izračunaj iz zaključenih pogodb", { scope.launch { SL.post("/payouts/recalculate"); load() } },
                    full = false, tint = AppTheme.blue)
            }

            val memberId = member
            if (memberId != null) {
                // A member without an obligation entry gets Obligation() defaults, and the clear
                // button is enabled only when due is above zero.
                val obligation = summary?.obligations?.get(memberId) ?: Obligation()
                Column(
                    Modifier.brarovelFilled(12.dp).then(Modifier.fillMaxWidth()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Zaračunano ${SL.eur(obligation.earned)} · ponudba ${SL.eur(obligation.offered)}",
                        color = AppTheme.mist, style = T.caption)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Dolguje", color = AppTheme.mist, style = T.caption)
                        Text(SL.eur(obligation.due), color = AppTheme.accent, style = T.caption, fontWeight = FontWeight.SemiBold)
                    }
                    GhostButton("Poravnaj celoten dolg ${SL.eur(obligation.due)}",
                        onClick = { scope.launch { SL.post("/payouts/clear", mapOf<String, String>("userId" to memberId)); load() } },
                        enabled = obligation.due > 0)
                }
            }

            val list = payouts
            // Null means payouts have not loaded yet. Empty means they loaded or failed.
            if (list == null) {
                Text("Nalagam…", color = AppTheme.mist, style = T.subheadline)
            } else {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Poravnave in dolgovi", color = AppTheme.mist, style = T.caption)
                    if (list.isEmpty()) {
                        Text("Še ni evidentiranih izplačil.", color = AppTheme.mist, style = T.caption)
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            list.forEach { PayoutRow(it, busyId == it.id) { settle(it) } }
                        }
                    }
                }
            }
        }

        // Revenue bars per event type
        SL.Panel("Prihodek po tipu dogodka") {
            val bars = revenue?.let { r ->
                R.kindItems
                    .map { RevenueRow(SL.eventKind(it.key).rawValue, it.label, r[it.key] ?: EventTotals()) }
                    .filter { it.t.revenueCents + it.t.costCents > 0 }
            } ?: emptyList()
            if (bars.isEmpty()) {
                Text("Še ni prihodkov.", color = AppTheme.mist, style = T.subheadline)
            } else {
                // Floored at 1 so that when only cost-only kinds remain, the spacer weights stay
                // positive.
                val max = bars.maxOf { it.t.revenueCents }.coerceAtLeast(1)
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    bars.forEach { row ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(row.label, style = T.caption, fontWeight = FontWeight.Medium)
                                Text(SL.eur(row.t.revenueCents), color = AppTheme.mist, style = T.caption)
                            }
                            Row(Modifier.fillMaxWidth().height(8.dp)
                                .clip(RoundedCornerShape(4.dp)).background(Color.White.copy(alpha = 0.08f))
                            ) {
                                // Compose rejects weights that are zero or negative, so both
                                // weights are floored at 0.001. With max 5000 and a row at 2000,
                                // the fill weight is 2000 and the spacer weight is 3000, so the
                                // bar fills 40% of the track. The largest row gets a spacer of
                                // 0.001, which is effectively full width.
                                Box(Modifier.weight(row.t.revenueCents.toFloat().coerceAtLeast(0.001f)).fillMaxHeight()
                                    .background(AppTheme.mint))
                                Spacer(Modifier.weight((max - row.t.revenueCents).toFloat().coerceAtLeast(0.001f)))
                            }
                        }
                    }
                }
            }
        }
    }
    }
}

@Composable
private fun PayoutRow(p: Payout, busy: Boolean, onSettle: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(p.user.name, style = T.subheadline.copy(fontWeight = FontWeight.Medium))
                Text(payoutSubtitle(p), color = AppTheme.mist, style = T.caption, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
                // A null note and an empty note both render nothing.
                p.note?.let { if (it.isNotEmpty()) Text(it, color = AppTheme.mist.copy(alpha = 0.8f), style = T.caption) }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(SL.eur(p.amountCents), style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
                // Any positive due counts as debt. Zero or less shows the settled badge.
                if (p.dueCents > 0) {
                    Text("dolg ${SL.eur(p.dueCents)}", color = AppTheme.accent, style = T.caption)
                } else {
                    Badge("Poravnano", BadgeTone.Green)
                }
            }
        }
        // The settle action exists only for rows with debt, and it is disabled while that row's
        // request runs.
        if (p.dueCents > 0) GhostButton("Poravnaj", onClick = onSettle, enabled = !busy, compact = true)
    }
}

private fun payoutSubtitle(p: Payout): String {
    // The date always comes first. Booking details are appended only when a booking is attached.
    val parts = mutableListOf(SL.date(p.date))
    p.booking?.let { parts.add("${it.client.name} · ${it.eventType.label} ${SL.date(it.eventDate)}") }
    return parts.joinToString(" · ")
}

@Composable
private fun Total(label: String, value: String?, sub: String? = null, accent: Boolean = false) {
    Column(Modifier.brarovelCard(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = AppTheme.mist, style = T.caption)
        // A null value shows "—", and each change of the text animates.
        AnimatedContent(targetState = value ?: "—", label = "znesek") { v ->
            Text(v, style = T.title3, color = if (accent) AppTheme.accent else Color.White)
        }
        sub?.let { Text(it, color = AppTheme.mist.copy(alpha = 0.8f), style = T.caption2) }
    }
}
