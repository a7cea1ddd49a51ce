package si.brarovel.app.features.stranka

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.models.Reservation
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.ErrorList
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

// Final step of the booking flow, shown once the reservation has been made
// and its payment state is known.
@Composable
private fun BookingDoneStep(
    reservation: Reservation?,
    isRecorded: Boolean,
    accountName: String?,
    errors: List<String>,
    isStartingPayment: Boolean,
    onOpenBookings: () -> Unit,
    onRetryPayment: () -> Unit,
    onStartOver: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        when {
            // A paid reservation wins over isRecorded, so it shows as confirmed even when both
            // hold. Because this branch needs `paid == true`, reservation is smart-cast to
            // non-null inside it.
            reservation?.paid == true -> {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = AppTheme.green,
                    modifier = Modifier.size(44.dp),
                )
                Text("Rezervacija je potrjena", style = T.title2)
                reservation.reference?.let { reference ->
                    Text("Številka naročila: $reference", style = T.subheadline, color = AppTheme.accent)
                }
                reservation.eventDate?.let { date ->
                    Text(SL.longDate(date), style = T.subheadline)
                }
                Text(
                    "Ara ${SL.eur(reservation.depositCents ?: 20_000)} je plačana. " +
                        "Potrdilo in račun sta na ${reservation.email}.",
                    style = T.subheadline,
                    color = AppTheme.mist,
                )
                // A signed-in user gets the bookings link. A guest gets the account card only when
                // accountName is known, and otherwise neither.
                if (Session.user != null) {
                    PrimaryButton("Odpri moja naročila", onClick = onOpenBookings)
                } else if (accountName != null) {
                    BookingCreateAccountCard(accountName, reservation.email)
                }
                GhostButton("Nova rezervacija", onClick = onStartOver)
            }
            isRecorded -> {
                Text("Rezervacija je zabeležena", style = T.title2)
                Text(
                    "Hvala. Spletno plačilo trenutno ni na voljo, zato se oglasiva sama " +
                        "— običajno v enem delovnem dnevu — in uredimo plačilo za rezervacijo ${SL.eur(20_000)}.",
                    style = T.subheadline,
                    color = AppTheme.mist,
                )
                PrimaryButton("V redu", onClick = onStartOver)
            }
            else -> {
                Text("Plačilo ni bilo dokončano", style = T.title2)
                Text(
                    "Rezervacija je zabeležena, plačilo ${SL.eur(20_000)} pa še ni izvedeno. " +
                        "Termin potrdite s ponovnim plačilom ali počakajte, da se javiva sama.",
                    style = T.subheadline,
                    color = AppTheme.mist,
                )
                if (errors.isNotEmpty()) ErrorList(errors)
                // Disabled while a payment is starting, so repeated taps cannot call
                // onRetryPayment again before it opens.
                PrimaryButton(
                    if (isStartingPayment) "Odpiram plačilo…" else "Plačaj znova",
                    onClick = onRetryPayment,
                    enabled = !isStartingPayment,
                )
                GhostButton("Začni znova", onClick = onStartOver)
            }
        }
    }
}
