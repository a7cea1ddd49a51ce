/*
 * Suspend wrapper forwarding the context and eight state holders, in the same order, to
 * bookingFlowScreenStartCheckout.
 */
package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Arguments are positional, so swapping the Boolean states or the two String? ids still compiles.
 */
internal suspend fun bookingFlowStartCheckoutAction(
    context: Context,
    inquiryId: MutableState<String?>,
    busy: MutableState<Boolean>,
    errors: MutableState<List<String>>,
    sessionId: MutableState<String?>,
    awaitingCheckout: MutableState<Boolean>,
    date: MutableState<LocalDate?>,
    step: MutableState<BookingStep>,
    recordedWithoutPayment: MutableState<Boolean>,
) = bookingFlowScreenStartCheckout(
    context, inquiryId, busy, errors, sessionId,
    awaitingCheckout, date, step, recordedWithoutPayment,
)
