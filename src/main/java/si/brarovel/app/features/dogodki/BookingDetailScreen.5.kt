package si.brarovel.app.features.dogodki

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.models.BookingCancellation
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

@Composable
private fun CancellationCard(
    c: BookingCancellation,
    canManage: Boolean,
    isBusy: Boolean,
    onAction: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.red.copy(alpha = 0.05f), AppTheme.fieldShape)
            .border(1.dp, AppTheme.red.copy(alpha = 0.3f), AppTheme.fieldShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Badge("Preklicano", BadgeTone.Red)
            Text(
                text = SL.dateTime(c.createdAt) + (c.cancelledBy?.let { " · ${it.name}" } ?: ""),
                style = T.caption,
                color = AppTheme.mist,
            )
        }

        Text(buildAnnotatedString {
            withStyle(SpanStyle(color = AppTheme.mist)) { append("Razlog: ") }
            append(c.reasonLabel + (c.note?.let { " — $it" } ?: ""))
        }, style = T.subheadline)

        // Vračilo
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Vračilo are:", style = T.subheadline, color = AppTheme.mist)
            // A zero or negative refundCents shows "brez", and refundLabel is never shown then.
            if (c.refundCents > 0) {
                Text(SL.eur(c.refundCents), style = T.subheadline)
                c.refundLabel?.let { Badge(it, c.refundTone) }
            } else {
                Text("brez", style = T.subheadline)
            }
        }
        c.refundedAt?.let { Text(SL.dateTime(it), style = T.caption, color = AppTheme.mist) }
        // An empty refundError is treated the same as null, and nothing is shown.
        c.refundError?.takeIf { it.isNotEmpty() }?.let { Text(it, style = T.caption, color = AppTheme.redText) }

        // Both buttons are disabled while isBusy, so a second action cannot be sent before the
        // first finishes. The action keys are passed to onAction as plain strings, so they must
        // match what the caller expects.
        if (canManage && c.refundStatus == "NEUSPESNO") {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostButton("Poskusi vračilo znova", { onAction("vracilo-znova") }, enabled = !isBusy, compact = true)
                GhostButton("Vrnjeno ročno", { onAction("rocno-vrnjeno") }, enabled = !isBusy, compact = true)
            }
        }
        // "ROCNO" sends the same "rocno-vrnjeno" key as the second button under "NEUSPESNO". Both
        // statuses lead to the same action.
        if (canManage && c.refundStatus == "ROCNO") {
            GhostButton("Označi: vrnjeno z nakazilom", { onAction("rocno-vrnjeno") }, enabled = !isBusy, compact = true)
        }
    }
}
