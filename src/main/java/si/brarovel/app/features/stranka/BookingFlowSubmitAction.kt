/*
 * Suspend wrapper that hands its two flags, the nullable chosen package, the context and nineteen
 * state holders unchanged to bookingFlowScreenSubmit, returning its result.
 */
package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import si.brarovel.app.core.models.PackageItem

/**
 * Order must match bookingFlowScreenSubmit exactly because arguments are positional; the eleven
 * MutableState<String> fields, isWedding and isCompany, or inquiryId and sessionId could be
 * swapped without a compile error. A null chosen is passed through as is.
 */
internal suspend fun bookingFlowSubmitAction(
    isWedding: Boolean,
    isCompany: Boolean,
    chosen: PackageItem?,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    venue: MutableState<String>,
    partnerName: MutableState<String>,
    partnerEmail: MutableState<String>,
    partnerPhone: MutableState<String>,
    vatId: MutableState<String>,
    contactName: MutableState<String>,
    companyAddress: MutableState<String>,
    errors: MutableState<List<String>>,
    date: MutableState<LocalDate?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    inquiryId: MutableState<String?>,
    context: Context,
    sessionId: MutableState<String?>,
    awaitingCheckout: MutableState<Boolean>,
    step: MutableState<BookingStep>,
    recordedWithoutPayment: MutableState<Boolean>,
) = bookingFlowScreenSubmit(
    isWedding, isCompany, chosen, name, email, phone,
    venue, partnerName, partnerEmail, partnerPhone, vatId,
    contactName, companyAddress, errors, date, message,
    busy, inquiryId, context, sessionId, awaitingCheckout,
    step, recordedWithoutPayment,
)
