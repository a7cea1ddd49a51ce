/*
 * Shows reservations that wait for this user's approval and lets them approve or reject one,
 * either on an inline card or in a dialog opened from a push notification. Both paths post to
 * "/inquiries/{id}/{action}" through Api.send. After a success they end the reservation's
 * notification in PushManager and increment PushRouter.approvalsChanged. The card keeps its own
 * busy and error state and calls onChange once a request succeeds. The prompt reacts to
 * PushRouter.approvalTarget, reloads the pending reservations, and then either opens a decision
 * dialog or shows a notice.
 */
package si.brarovel.app.features.dogodki

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.push.PushManager
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.push.ReservationDecision
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.ConfirmDialog
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.NoticeDialog
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

/**
 * Formats the instant in the device's default time zone as day, month, "ob" and hour.minute, with
 * only the minutes padded. For example, 9:05 on 3 March gives "3. 3. ob 9.05".
 */
private fun deadline(date: java.time.Instant): String {
    val z = java.time.ZonedDateTime.ofInstant(date, java.time.ZoneId.systemDefault())
    return "${z.dayOfMonth}. ${z.monthValue}. ob ${z.hour}.${"%02d".format(z.minute)}"
}

/** Kartica rezervacije, ki čaka potrditev, z gumboma za potrditev in zavrnitev. */
@Composable
fun ReservationApprovalCard(
    item: PendingReservation,
    onChange: () -> Unit,
    detailed: Boolean = true,
) {
    // Coroutines launched from this scope are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    // While a request runs, busy disables both buttons so a second tap cannot send the same action
    // twice.
    var busy by remember { mutableStateOf(false) }
    var showReject by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A null approvers list counts as empty, which hides the whole progress row.
    val approvers = item.approvers.orEmpty()
    // Counts approvers with an approvedAt timestamp; with two of three set, the row shows "2/3".
    val approved = approvers.count { it.approvedAt != null }

    // Runs the given action ("potrdi" or "zavrni") for this item. Error is cleared only after the
    // request succeeds. Ending the notification is wrapped in runCatching so its failure cannot
    // turn a completed request into an error. On failure onChange is not called, and finally
    // always resets busy.
    fun call(action: String) = scope.launch {
        busy = true
        try {
            Api.send("/inquiries/${item.id}/$action")
            error = null
            runCatching { PushManager.endReservation(item.id) }
            PushRouter.approvalsChanged++
            onChange()
        } catch (e: Exception) {
            error = e.userMessage
        } finally {
            busy = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.accent.copy(alpha = 0.1f), AppTheme.cardShape)
            .border(1.dp, AppTheme.accent.copy(alpha = 0.4f), AppTheme.cardShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Outlined.NotificationsActive,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AppTheme.accent,
            )
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The compact form drops the name here and skips the sub line below.
                Text(
                    if (detailed) "Rezervacija čaka potrditev: ${item.name}"
                    else "Rezervacija čaka potrditev",
                    style = T.subheadline.copy(fontWeight = FontWeight.Medium),
                )
                if (detailed) {
                    // listOfNotNull skips a missing date or reference, so no empty separators
                    // appear. A label and reference without a date give "label · reference".
                    val sub = listOfNotNull(
                        item.eventType.label,
                        item.eventDate?.let { SL.date(it) },
                        item.reference,
                    )
                    Text(sub.joinToString(" · "), style = T.caption, color = AppTheme.mist)
                }
                // The deadline line appears only when approvalDueAt is set.
                item.approvalDueAt?.let {
                    Text(
                        "Rok za zavrnitev: ${deadline(it)} — potem velja sama.",
                        style = T.caption,
                        color = AppTheme.mist,
                    )
                }
            }
        }

        if (approvers.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each approver is shown by the first space-separated word of the name, with a
                // filled check when approved and a clock otherwise.
                approvers.forEach { a ->
                    val did = a.approvedAt != null
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (did) Icons.Filled.CheckCircle else Icons.Outlined.Schedule,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = if (did) AppTheme.accent else AppTheme.mist,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            a.name.split(" ").first(),
                            style = T.caption,
                            color = if (did) AppTheme.accent else AppTheme.mist,
                        )
                    }
                }
                // The weighted spacer pushes the approved/total count to the right edge of the
                // row.
                Spacer(Modifier.weight(1f))
                Text("$approved/${approvers.size}", style = T.caption, color = AppTheme.mist)
            }
        }

        when {
            // The branches are checked in order, so waitsForMe wins; when neither matches, nothing
            // is shown here.
            item.waitsForMe -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // Reject only opens the confirmation dialog below, while approve sends its request
                // straight away.
                GhostButton("Zavrni", { showReject = true }, destructive = true, enabled = !busy, compact = true)
                PrimaryButton("Potrdi", { call("potrdi") }, enabled = !busy, compact = true)
            }
            item.mine == "POTRJENO" -> Text(
                "Potrdil si — čakamo še ostale.",
                style = T.caption,
                color = AppTheme.mist,
            )
        }

        // Shows the last failure from call until a later call succeeds.
        error?.let { ErrorNote(it) }
    }

    // Rejection is sent only from this dialog's confirm action, after the refund warning.
    if (showReject) {
        ConfirmDialog(
            title = "Zavrnem rezervacijo?",
            message = "Stranki se vrne celoten znesek, dogodek gre v arhiv. " +
                "Tega ni mogoče razveljaviti.",
            confirmLabel = "Zavrni in vrni denar",
            destructive = true,
            onConfirm = { call("zavrni") },
            onDismiss = { showReject = false },
        )
    }
}

/** Dialog za odločitev o rezervaciji, odprt iz potisnega obvestila. */
@Composable
fun ReservationDecisionPrompt(onOpen: () -> Unit) {
    val scope = rememberCoroutineScope()
    var item by remember { mutableStateOf<PendingReservation?>(null) }
    var decision by remember { mutableStateOf<ReservationDecision?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Reading approvalTarget here keys the effect below, so a new push target restarts it.
    val target = PushRouter.approvalTarget

    // When the target is null, including right after this effect clears it, the effect returns at
    // once.
    LaunchedEffect(target) {
        val t = target ?: return@LaunchedEffect
        // onOpen runs before the load, so it does not wait on the network.
        onOpen()
        // A null result is treated as a failed load in the branches below.
        val pending = PendingReservation.load()
        val found = pending?.firstOrNull { it.id == t.inquiryId }
        // Cleared after the load, since clearing restarts this effect and would cancel it; the same
        // push is then not handled a second time.
        PushRouter.approvalTarget = null
        // The dialog opens only while the reservation still waits for this user. A failed load keeps
        // the notification; in every other case it is ended and a notice explains why.
        if (found != null && found.waitsForMe) {
            // The decision carried by the push may be null, APPROVE or REJECT, and it shapes the
            // dialog's title, text and buttons.
            decision = t.decision
            item = found
        } else if (pending == null) {
            notice = "Rezervacije ni bilo mogoče naložiti. Poskusi znova."
        } else {
            runCatching { PushManager.endReservation(t.inquiryId) }
            notice = if (found?.mine == "POTRJENO") "To rezervacijo si že potrdil."
            else "Rezervacija ni več v potrjevanju."
        }
    }

    // The dialog shows while item is non-null. Every button clears item first, so the dialog
    // closes before its request finishes and the result arrives as a notice.
    item?.let { r ->
        val what = listOfNotNull(r.name, r.eventType.label, r.eventDate?.let(SL::date))
            .joinToString(" · ")
        // A push without a preselected decision gets a neutral title.
        val title = when (decision) {
            null -> "Rezervacija čaka potrditev"
            ReservationDecision.APPROVE -> "Potrdiš rezervacijo?"
            ReservationDecision.REJECT -> "Zavrneš rezervacijo?"
        }
        // The message starts with name, type and date. Only a reject or an undecided prompt adds
        // the refund warning.
        val message = what + when (decision) {
            null -> "\n\nZavrnitev stranki vrne celoten znesek in dogodek premakne v arhiv."
            ReservationDecision.APPROVE -> ""
            ReservationDecision.REJECT ->
                "\n\nStranki se vrne celoten znesek, dogodek gre v arhiv. " +
                    "Tega ni mogoče razveljaviti."
        }
        AlertDialog(
            onDismissRequest = { item = null },
            title = { Text(title, style = T.headline) },
            text = { Text(message, style = T.subheadline, color = AppTheme.mist) },
            confirmButton = {
                Row {
                    // When the push preselected APPROVE, the reject button is hidden; the next
                    // block hides approve for REJECT. With no decision, both buttons show.
                    if (decision != ReservationDecision.APPROVE) {
                        TextButton(onClick = {
                            item = null
                            scope.launch {
                                try {
                                    // The path uses the REJECT decision's raw value as the action
                                    // segment. Success and failure both end in a notice.
                                    Api.send("/inquiries/${r.id}/${ReservationDecision.REJECT.raw}")
                                    runCatching { PushManager.endReservation(r.id) }
                                    PushRouter.approvalsChanged++
                                    notice = "Rezervacija zavrnjena — stranki vračamo denar."
                                } catch (e: Exception) {
                                    notice = e.userMessage
                                }
                            }
                        }) { Text("Zavrni", color = AppTheme.red) }
                    }
                    if (decision != ReservationDecision.REJECT) {
                        TextButton(onClick = {
                            item = null
                            scope.launch {
                                try {
                                    // Mirrors the reject branch with APPROVE.raw; a failed request
                                    // shows the exception's userMessage instead of the success
                                    // text.
                                    Api.send("/inquiries/${r.id}/${ReservationDecision.APPROVE.raw}")
                                    runCatching { PushManager.endReservation(r.id) }
                                    PushRouter.approvalsChanged++
                                    notice = "Rezervacija potrjena."
                                } catch (e: Exception) {
                                    notice = e.userMessage
                                }
                            }
                        }) { Text("Potrdi") }
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { item = null }) { Text("Prekliči") }
            },
            containerColor = AppTheme.nightSoft,
        )
    }

    // One notice dialog serves both the load outcomes and the decision results; dismissing it
    // clears the notice.
    notice?.let { NoticeDialog(it, { notice = null }) }
}
