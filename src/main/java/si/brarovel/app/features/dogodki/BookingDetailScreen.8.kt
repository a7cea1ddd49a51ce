package si.brarovel.app.features.dogodki

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.BookingStatus
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.DateField
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.Hairline
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.SelectField
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

@Composable
internal fun ReservationCard(
    booking: Booking,
    offeredTypes: List<EventType>,
    editType: EventType,
    onType: (EventType) -> Unit,
    editDate: LocalDate,
    onDate: (LocalDate) -> Unit,
    editPrice: String,
    onPrice: (String) -> Unit,
    editDeposit: String,
    onDeposit: (String) -> Unit,
    error: String?,
    isArchived: Boolean,
    isBusy: Boolean,
    onArchive: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) = androidx.compose.foundation.layout.Column(
    modifier = Modifier.brarovelCard(padding = 16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
) {
    Text("Rezervacija", style = T.title3)

    // Money summary; shown only when the booking has a price.
    if (booking.priceCents != null) {
        // The summary reads the saved booking, not editPrice or editDeposit, so it shows stored
        // amounts until the edits are saved.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.night, AppTheme.fieldShape)
                .border(1.dp, AppTheme.hairline, AppTheme.fieldShape),
        ) {
            MoneyGrid(booking)
        }
    }

    LabeledField("Vrsta dogodka") {
        SelectField(editType, offeredTypes, { it.label }, onType)
    }
    LabeledField("Datum") {
        // DateField reports a nullable date; a cleared field (null) is ignored, so onDate only
        // ever gets a real date and the last chosen date stays in editDate.
        DateField(editDate, { it?.let(onDate) })
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Price and deposit are kept as the raw typed text; the Decimal keyboard only hints
            // the input and does not validate it.
            Box(Modifier.weight(1f)) { LabeledField("Cena (€)") { BrarovelTextField(editPrice, onPrice, keyboardType = KeyboardType.Decimal) } }
            Box(Modifier.weight(1f)) { LabeledField("Ara (€)") { BrarovelTextField(editDeposit, onDeposit, keyboardType = KeyboardType.Decimal) } }
        }
        Text(
            "Če je bila ara plačana, vnesi znesek plačane are.",
            style = T.caption,
            color = AppTheme.mist.copy(alpha = 0.8f),
        )
    }

    if (error != null) ErrorNote(error)

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Cancelled (ODPOVEDANO) bookings get no archive or unarchive button.
        if (booking.status != BookingStatus.ODPOVEDANO) {
            // Both actions are disabled while isBusy, so a second tap can't start another request
            // while one is running.
            GhostButton(
                if (isArchived) "Vrni iz arhiva" else "V arhiv", onArchive,
                isEnabled = !isBusy, compact = true,
            )
        }
        // Permanent delete appears only for an archived booking, so an active booking has to be
        // archived before it can be deleted.
        if (isArchived) {
            GhostButton(
                "Dokončno izbriši", onDelete,
                isEnabled = !isBusy, compact = true, destructive = true,
            )
        }
    }

    // The caller's content always follows a hairline, below the actions.
    androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Hairline()
        content()
    }
}

/** Lower-cased, distinct e-mail addresses parsed from a comma/semicolon/
 *  space/newline/tab separated string. */
private fun splitEmails(value: String): List<String> =
    value.split(',', ';', ' ', '\n', '\t')
        .map { it.trim().lowercase() }
        .filter { it.isNotEmpty() }
        .distinct()
