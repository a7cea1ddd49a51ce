/*
 * Shows the crew payouts for one booking as a list, with an inline row for adding a payout and a
 * confirmation dialog for deleting one. The local suspend load fetches the booking's payouts and
 * the filtered team list. It runs once per bookingId through LaunchedEffect, and again after each
 * successful add or delete, so the list always comes from the server and is never edited in place.
 * Remembered state links the add row, the rows and the dialog. Any request failure goes into a
 * single error string shown by ErrorNote, while coroutine cancellation is rethrown and never
 * shown.
 */
package si.brarovel.app.features.dogodki

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Payout
import si.brarovel.app.core.models.TeamUser
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.ConfirmDialog
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.Hairline
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.SectionTitle
import si.brarovel.app.core.ui.SelectField
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/** Honorarji ekipe na dogodku. */
@Composable
fun BookingPayoutsSection(bookingId: String, eventDate: Instant) {
    val scope = rememberCoroutineScope()
    // A null value means the first load has not finished. The rows use orEmpty, so they render
    // nothing yet, and the total is skipped until a list arrives.
    var payouts by remember { mutableStateOf<List<Payout>?>(null) }
    var team by remember { mutableStateOf(listOf<TeamUser>()) }
    var member by remember { mutableStateOf<TeamUser?>(null) }
    var amountText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf<Payout?>(null) }

    // The amount is parsed leniently: "12,5" becomes 12.5 and then 1250 cents. Zero, a negative
    // number, blank input or text that is not a number gives null, which keeps the Add button
    // disabled. Rounding absorbs floating-point error, so 0.29 * 100 = 28.999… becomes 29.
    val cents = amountText.trim().replace(",", ".").toDoubleOrNull()
        ?.let { if (it > 0) (it * 100).roundToInt() else null }

    suspend fun load() {
        try {
            // Payouts are assigned before the users request. If that second request fails, the new
            // payouts still show together with the error.
            payouts = Api.request<List<Payout>>("/payouts?bookingId=$bookingId")
            // Only active users whose names have at least two non-empty space-separated words are
            // offered. "Ana" is dropped, while "Ana  Novak" with a double space still counts two
            // words because the empty piece is ignored.
            team = Api.request<List<TeamUser>>("/users")
                .filter { it.isActive && it.name.split(" ").count { n -> n.isNotEmpty() } >= 2 }
            // The error is cleared only once both requests succeed.
            error = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the composition or changing bookingId stops
            // the work instead of reporting it as an error.
            throw e
        } catch (e: Exception) { error = e.userMessage }
    }

    // The effect is keyed only on bookingId, so a new eventDate alone triggers no reload.
    LaunchedEffect(bookingId) {
        load()
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("Honorarji ekipe")
        error?.let { ErrorNote(it) }

        Column(Modifier.brarovelCard(padding = 0.dp)) {
            Row(
                Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.05f))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text("Član", Modifier.weight(1f), color = AppTheme.mist, style = T.caption)
                Text("Znesek", color = AppTheme.mist, style = T.caption)
            }

            payouts.orEmpty().forEach { p ->
                Hairline()
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(p.user.name, Modifier.weight(1f), style = T.subheadline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(SL.eur(p.amountCents), style = T.subheadline.copy(fontFeatureSettings = "tnum"))
                    // Tapping the icon only marks the payout in confirmDelete. The actual deletion
                    // waits for the dialog's confirm.
                    Box(
                        Modifier.size(24.dp).clip(CircleShape).clickable { confirmDelete = p },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.Close, contentDescription = "Izbriši honorar za ${p.user.name}", tint = AppTheme.mist, modifier = Modifier.size(14.dp))
                    }
                }
            }

            Hairline()

            // Vrstica za dodajanje člana.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SelectField(
                    value = member,
                    options = listOf<TeamUser?>(null) + team,
                    label = { it?.name ?: "Dodaj člana…" },
                    onChange = { member = it },
                    modifier = Modifier.weight(1f),
                )
                BrarovelTextField(
                    value = amountText,
                    onValueChange = { amountText = it },
                    placeholder = "€",
                    keyboardType = KeyboardType.Decimal,
                    textStyle = T.body.copy(textAlign = TextAlign.End),
                    modifier = Modifier.width(80.dp),
                )
                PrimaryButton(
                    text = if (busy) "…" else "Dodaj",
                    enabled = !busy && member != null && cents != null,
                    compact = true,
                    onClick = {
                        val c = cents ?: return@PrimaryButton
                        val id = member?.id ?: return@PrimaryButton
                        scope.launch {
                            // Setting busy disables the button and shows "…" until the finally
                            // block resets it, whether the request succeeds or fails.
                            busy = true
                            try {
                                // The payout is dated to the event's day in SL.isoDay form, and
                                // its note is always empty.
                                Api.send(
                                    "/payouts", "POST",
                                    body(
                                        "userId" to id, "bookingId" to bookingId,
                                        "date" to SL.isoDay(eventDate), "amountCents" to c,
                                        "note" to "",
                                    ),
                                )
                                // The inputs are cleared only after the POST succeeds. On failure
                                // they keep their values so the user can retry.
                                member = null; amountText = ""
                                load()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) { error = e.userMessage }
                            finally { busy = false }
                        }
                    },
                )
            }

            // Seštevek.
            payouts?.let { ps ->
                if (ps.size > 1) {
                    // The total appears only when there are at least two payouts. For example,
                    // 5000 and 2500 cents are summed to 7500 and formatted by SL.eur.
                    Hairline()
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Skupaj", Modifier.weight(1f), color = AppTheme.mist, style = T.caption)
                        Text(SL.eur(ps.sumOf { it.amountCents }), style = T.subheadline.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"))
                    }
                }
            }
        }
    }

    // Potrditev brisanja.
    confirmDelete?.let { p ->
        ConfirmDialog(
            title = "Izbrišem honorar?",
            message = "Izbriši honorar za ${p.user.name}",
            destructive = true,
            onConfirm = {
                scope.launch {
                    // The reload runs only if the DELETE succeeds. A failed delete leaves the list
                    // unchanged and sets the shared error.
                    try { Api.send("/payouts/${p.id}", "DELETE"); load() }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { error = e.userMessage }
                }
            },
            onDismiss = { confirmDelete = null },
        )
    }
}
