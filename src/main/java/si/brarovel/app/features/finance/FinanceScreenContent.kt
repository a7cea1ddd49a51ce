/*
 * Composes the finance screen body from caller-owned state holders: an intro, an optional error
 * note, revenue totals, a team fee summary and a list of payout entries. Each list section reads
 * its own state and shows a loading row while that state is null and no error is set. The member
 * picked through MemberRow into memberState sets the title of the entries section. Every PayoutRow
 * receives the coroutine scope plus all the state holders.
 */
package si.brarovel.app.features.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import si.brarovel.app.core.models.Payout
import si.brarovel.app.core.models.PayoutSummary
import si.brarovel.app.core.models.Revenue
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PageIntro
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.SectionTitle
import si.brarovel.app.core.ui.T

@Composable
internal fun ColumnScope.FinanceScreenContent(
    errorState: MutableState<String?>,
    revenueState: MutableState<Revenue?>,
    summaryState: MutableState<PayoutSummary?>,
    memberState: MutableState<String?>,
    payoutsState: MutableState<List<Payout>?>,
    scope: CoroutineScope,
    busyIdState: MutableState<String?>
) {
    PageIntro("Honorarji ekipe: koliko je kdo zaslužil in koliko mu še dolgujemo.")
    // The error message, when present, sits above all sections rather than inside one of them.
    errorState.value?.let { ErrorNote(it) }

    // — PRIHODEK —
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("Prihodek")
        // Totals stay visible while loading; values are null until revenue arrives
        val r = revenueState.value
        // Before revenue loads, the year is empty, so the label reads "Zasluženo " and the amount
        // and caption are null.
        Total("Zasluženo ${r?.year?.toString() ?: ""}", r?.let { SL.eur(it.earnedThisYearCents) }, r?.let { "${SL.events(it.earnedThisYearCount)} za nami" })
        Total("Pričakovano do konca leta", r?.let { SL.eur(it.expectedThisYearCents) }, r?.let { "${SL.events(it.expectedThisYearCount)} pred nami" }, true)
        Total("Pričakovano skupaj", r?.let { SL.eur(it.expectedTotalCents) }, r?.let { "od tega ar že plačanih ${SL.eur(it.depositsPaidCents)}" })
    }

    // — HONORARJI EKIPE —
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val summary = summaryState.value
        SectionTitle("Honorarji", summary?.let { "dolg ${SL.eur(it.totals.dueCents)}" })
        when {
            // With an error set and no summary, the section shows only its title and no loading
            // row.
            summary == null -> if (errorState.value == null) LoadingRow()
            summary.members.isEmpty() -> Text("Ni še vpisanih honorarjev.", style = T.subheadline, color = AppTheme.mist)
            else -> {
                DividedList(summary.members) { m ->
                    MemberRow(m, memberState)
                }
                Text("Dotik člana pokaže samo njegove honorarje.", style = T.caption2, color = AppTheme.mist.copy(alpha = 0.8f))
            }
        }
    }

    // — VNOSI —
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val payouts = payoutsState.value
        val m = memberState.value
        // Falls back to "Vsi vnosi" when no member is selected, when the summary is not loaded
        // yet, or when no member has that userId.
        val name = m?.let { id -> summaryState.value?.members?.firstOrNull { it.userId == id }?.name } ?: "Vsi vnosi"
        // The badge counts the loaded entries, so five payouts show "5", and it is absent while
        // the list is loading.
        SectionTitle(name, payouts?.let { "${it.size}" })
        when {
            payouts == null -> if (errorState.value == null) LoadingRow()
            payouts.isEmpty() -> Text("Ni vnosov.", style = T.subheadline, color = AppTheme.mist)
            else -> {
                DividedList(payouts) { p ->
                    PayoutRow(p, scope, memberState, busyIdState, revenueState, summaryState, errorState, payoutsState)
                }
            }
        }
    }
}
