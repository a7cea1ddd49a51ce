/*
 * Shows the finance page: revenue and payout totals, a chosen member's obligation, and payout rows
 * with settle actions. FinanceScreen creates the MutableState holders and passes them to
 * loadFinance, loadPayouts, PayoutRow and MemberRow, which write fetched data and error messages
 * back into them. loadFinance fetches revenue and the summary concurrently, then the payouts
 * filtered by the selected member. Choosing a member in MemberRow changes member, which triggers a
 * payout-only reload. Recalculating, clearing a member's debt or settling one payout each finishes
 * with a full reload.
 */
package si.brarovel.app.features.finance

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Payout
import si.brarovel.app.core.models.PayoutSummary
import si.brarovel.app.core.models.Revenue
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FinanceScreen() {
    val scope = rememberCoroutineScope()
    val revenue = remember { mutableStateOf<Revenue?>(null) }
    val summary = remember { mutableStateOf<PayoutSummary?>(null) }
    val payouts = remember { mutableStateOf<List<Payout>?>(null) }
    // This is the only holder kept with rememberSaveable, so the chosen member survives recreation
    // while every fetched value is loaded again.
    val member = rememberSaveable { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the id of the payout whose settle request is running, so only that row's button is
    // disabled.
    val busyId = remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }

    // Binds loadFinance to this screen's state holders so every action can trigger the same full
    // reload.
    suspend fun load() = loadFinance(revenue, summary, member, payouts, error)

    // A recalculation or a cleared debt; a failure shows as the page's error.
    suspend fun post(path: String, body: JsonElement? = null) {
        try {
            Api.send(path, "POST", body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.userMessage
        }
        // The reload runs even after a failed POST, and a successful revenue and summary fetch
        // resets error to null.
        load()
    }

    // The first full load, run once when the screen enters composition; it also fetches payouts
    // for a restored member.
    LaunchedEffect(Unit) { load() }
    // Lets the member effect skip its first run, because the initial load already covers the
    // starting member; without it, payouts would be requested twice at start.
    var firstMember by remember { mutableStateOf(true) }
    LaunchedEffect(member.value) {
        if (firstMember) { firstMember = false; return@LaunchedEffect }
        loadPayouts(member, payouts, error)
    }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
    ) {
     PageScroll(spacing = 28.dp) {
        FinanceScreenContent(error, revenue, summary, member, payouts, scope, busyId)

        // Obveznosti izvajalcev — per member, settle actions
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Sends no body; the page reloads afterwards so the new totals and payouts appear.
                PrimaryButton("Izračunaj iz zaključenih pogodb", { scope.launch { post("/payouts/recalculate") } })
            }

            val memberId = member.value
            if (memberId != null) {
                // A member missing from the summary shows zeros, and the clear button is enabled
                // only when due is above zero.
                val obligation = summary.value?.members?.firstOrNull { it.userId == memberId }
                // A missing obligation counts as zero due, which keeps the clear button disabled.
                val due = obligation?.dueCents ?: 0
                Column(
                    Modifier.brarovelCard(12.dp).then(Modifier.fillMaxWidth()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Zaračunano ${SL.eur(obligation?.earnedCents ?: 0)} · plačano ${SL.eur(obligation?.paidCents ?: 0)}",
                        color = AppTheme.mist, style = T.caption)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Dolguje", color = AppTheme.mist, style = T.caption)
                        Text(SL.eur(due), color = AppTheme.accent, style = T.caption, fontWeight = FontWeight.SemiBold)
                    }
                    GhostButton("Poravnaj celoten dolg ${SL.eur(due)}",
                        onClick = { scope.launch { post("/payouts/clear", body("userId" to memberId)) } },
                        enabled = due > 0)
                }
            }
        }
    }
    }
}

/** Revenue and the payout summary, then the payouts of the chosen member (all without one). */
internal suspend fun loadFinance(
    revenue: MutableState<Revenue?>,
    summary: MutableState<PayoutSummary?>,
    member: MutableState<String?>,
    payouts: MutableState<List<Payout>?>,
    error: MutableState<String?>,
) {
    try {
        // Both requests run at once inside coroutineScope; if either fails, the other is cancelled
        // and the exception reaches the catch below.
        coroutineScope {
            val r = async { revenueCall() }
            val s = async { fetchPayoutSummary() }
            // revenue is assigned before summary is awaited, so a failing summary call can leave
            // new revenue next to the old summary.
            revenue.value = r.await()
            summary.value = s.await()
        }
        // Cleared only when both calls succeeded.
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage
    }
    // Runs after either outcome, so payouts are refreshed even when revenue or the summary failed.
    loadPayouts(member, payouts, error)
}

internal suspend fun loadPayouts(member: MutableState<String?>, payouts: MutableState<List<Payout>?>, error: MutableState<String?>) {
    try {
        // For member "u7" this gives "/payouts?userId=u7"; with no member it is "/payouts",
        // meaning every payout.
        val q = member.value?.let { "?userId=$it" } ?: ""
        val text = Api.request("/payouts$q", "GET", null).decodeToString()
        // A blank response body is decoded as an empty list.
        payouts.value = Api.json.decodeFromString(ListSerializer(Payout.serializer()), text.ifBlank { "[]" })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On failure the list becomes empty rather than keeping stale rows from another member.
        error.value = e.userMessage; payouts.value = emptyList()
    }
}

/** A payout row whose settle action marks it paid and reloads the whole page. */
@Composable
internal fun PayoutRow(
    p: Payout,
    scope: CoroutineScope,
    member: MutableState<String?>,
    busyId: MutableState<String?>,
    revenue: MutableState<Revenue?>,
    summary: MutableState<PayoutSummary?>,
    error: MutableState<String?>,
    payouts: MutableState<List<Payout>?>,
) = PayoutRow(p, busyId.value == p.id) {
    // Marks the row busy, PATCHes the settle endpoint, then reloads the whole page; finally
    // releases the busy marker whether the call succeeded or failed.
    scope.launch {
        busyId.value = p.id
        try {
            Api.send("/payouts/${p.id}/settle", "PATCH")
            loadFinance(revenue, summary, member, payouts, error)
        } catch (e: Exception) {
            error.value = e.userMessage
        } finally {
            busyId.value = null
        }
    }
}

/** A team member's fees; a tap shows only their payouts, a second tap all again. */
@Composable
internal fun MemberRow(m: PayoutSummary.Member, member: MutableState<String?>) {
    // The member is selected when its id equals the shared member; the tap clears that value or
    // sets this id, which triggers the payout reload in FinanceScreen.
    val selected = member.value == m.userId
    Row(
        Modifier.fillMaxWidth().clickable { member.value = if (selected) null else m.userId }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(m.name, color = if (selected) AppTheme.accent else Color.White,
                style = T.subheadline.copy(fontWeight = FontWeight.Medium))
            Text("${m.entryCount} vnosov · zasluženo ${SL.eur(m.earnedCents)} · plačano ${SL.eur(m.paidCents)}",
                color = AppTheme.mist, style = T.caption)
        }
        Spacer(Modifier.width(8.dp))
        // Any dueCents of zero or less shows the settled badge.
        if (m.dueCents > 0) Text("dolg ${SL.eur(m.dueCents)}", color = AppTheme.accent, style = T.caption)
        else Badge("Poravnano", BadgeTone.Green)
    }
}

/**
 * Draws one payout; the settle button appears only while something is due and is disabled while
 * this payout's request is running.
 */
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
                // A null or empty note adds no line.
                p.note?.let { if (it.isNotEmpty()) Text(it, color = AppTheme.mist.copy(alpha = 0.8f), style = T.caption) }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(SL.eur(p.amountCents), style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
                if (p.dueCents > 0) {
                    Text("dolg ${SL.eur(p.dueCents)}", color = AppTheme.accent, style = T.caption)
                } else {
                    Badge("Poravnano", BadgeTone.Green)
                }
            }
        }
        if (p.dueCents > 0) GhostButton("Poravnaj", onClick = onSettle, enabled = !busy, compact = true)
    }
}

/**
 * With no booking the subtitle is just the payout date; with one it becomes "date · client · event
 * label event date".
 */
private fun payoutSubtitle(p: Payout): String {
    val parts = mutableListOf(SL.date(p.date))
    p.booking?.let { parts.add("${it.client.name} · ${it.eventType.label} ${SL.date(it.eventDate)}") }
    return parts.joinToString(" · ")
}

/**
 * A card with a label, a value and an optional caption; a null value shows a dash, and a change of
 * the value string animates.
 */
@Composable
internal fun Total(label: String, value: String?, sub: String? = null, accent: Boolean = false) {
    Column(Modifier.brarovelCard(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = AppTheme.mist, style = T.caption)
        // The target is the displayed string, so the animation plays only when the text actually
        // changes, including the dash being replaced by a loaded amount.
        AnimatedContent(targetState = value ?: "—", label = "znesek") { v ->
            Text(v, style = T.title3, color = if (accent) AppTheme.accent else Color.White)
        }
        sub?.let { Text(it, color = AppTheme.mist.copy(alpha = 0.8f), style = T.caption2) }
    }
}
