/*
 * Suspend wrapper that passes its three state holders unchanged to bookingFlowScreenAfterCheckout
 * and returns whatever that call returns.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.models.Reservation

internal suspend fun bookingFlowAfterCheckoutAction(
    sessionId: MutableState<String?>,
    reservation: MutableState<Reservation?>,
    step: MutableState<BookingStep>,
) = bookingFlowScreenAfterCheckout(sessionId, reservation, step)
