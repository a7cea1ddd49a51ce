package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.CompanyLookup
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.InquiryCreated
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.models.Reservation
import si.brarovel.app.core.ui.SL

private suspend fun afterCheckout(
    paymentRef: MutableState<String>,
    reservation: MutableState<Reservation?>,
    step: MutableState<BookingStep>,
) {
    // Without a stored reservation id nothing changes, and the step stays where it was.
    val id = readReservationId(paymentRef) ?: return
    // best-effort: a failed lookup leaves the reservation empty; the done
    // screen is shown anyway
    val res = runCatching {
        val text = Api.request("/payments/reservation/$id", "GET", null).decodeToString()
        // A blank response body is decoded as an empty JSON object, so it does not fail as
        // unparsable text.
        if (text.isBlank()) Api.json.decodeFromString(Reservation.serializer(), "{}")
        else Api.json.decodeFromString(Reservation.serializer(), text)
    }.getOrNull()
    setReservation(reservation, res)
    setStep(step, BookingStep.KONCANO)
}

private suspend fun submit(
    partnered: Boolean,
    company: Boolean,
    selectedPkg: PackageItem?,
    plannerName: MutableState<String>,
    plannerEmail: MutableState<String>,
    plannerPhone: MutableState<String>,
    eventVenue: MutableState<String>,
    partnerName: MutableState<String>,
    partnerEmail: MutableState<String>,
    partnerPhone: MutableState<String>,
    vatId: MutableState<String>,
    companyContact: MutableState<String>,
    companyAddress: MutableState<String>,
    errors: MutableState<List<String>>,
    eventDate: MutableState<LocalDate?>,
    note: MutableState<String>,
    loading: MutableState<Boolean>,
    inquiryId: MutableState<String?>,
    context: Context,
    paymentRef: MutableState<String?>,
    paying: MutableState<Boolean>,
    step: MutableState<BookingStep>,
    reservation: MutableState<Reservation?>,
) {
    val errs = validate(company, partnered, plannerName, plannerEmail, plannerPhone, eventVenue,
        partnerName, partnerEmail, partnerPhone, vatId, companyContact, companyAddress)
    // Errors are published before the date check, so valid fields with no date clear old errors
    // and return with no message.
    setErrors(errors, errs)
    val date = readDate(eventDate)
    if (errs.isNotEmpty() || date == null) return

    // Naming rule: solo booking → the planner's name; partnered booking →
    // "Planner in Partner".
    val bookingName = if (partnered)
        // Blank names are dropped before joining, so "Ana" with partner "Bor" gives "Ana in Bor",
        // and "Ana" with a blank partner gives just "Ana".
        listOf(readName(plannerName), readPartnerName(partnerName))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" in ")
    else
        readName(plannerName).trim()

    val body = body(
        "name" to bookingName,
        "email" to readEmail(plannerEmail).trim(),
        "phone" to readPhone(plannerPhone).trim(),
        "contactName" to if (company) readContactName(companyContact) else "",
        "vatId" to if (company) readVatId(vatId) else "",
        "companyAddress" to if (company) readCompanyAddress(companyAddress) else "",
        "partnerName" to if (partnered) readPartnerName(partnerName) else "",
        "partnerEmail" to if (partnered) readPartnerEmail(partnerEmail).trim() else "",
        "partnerPhone" to if (partnered) readPartnerPhone(partnerPhone) else "",
        "eventType" to (selectedPkg?.eventType ?: EventType.DRUGO).raw,
        "eventDate" to SL.isoDay(date),
        "venue" to readVenue(eventVenue).trim(),
        "services" to (selectedPkg?.let { listOf(it.name) } ?: emptyList()),
        "message" to readMessage(note),
    )
    setLoading(loading, true)
    try {
        val text = Api.request("/inquiries", "POST", body).decodeToString()
        val created = if (text.isBlank()) Api.json.decodeFromString(InquiryCreated.serializer(), "{}")
        else Api.json.decodeFromString(InquiryCreated.serializer(), text)
        setInquiryId(inquiryId, created.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setErrors(errors, listOf(e.userMessage))
        // A failed inquiry never reaches checkout.
        return
    } finally {
        // Loading is cleared on success, failure and cancellation, before checkout starts.
        setLoading(loading, false)
    }
    // Inquiry stored → start the payment checkout right away.
    startCheckout(context, inquiryId, loading, errors, paymentRef, paying, eventDate, step, reservation)
}

/**
 * Fills company name and address from the VAT id. On failure, the fields keep their values and one
 * error message is shown.
 */
private suspend fun lookupCompany(
    companyLoading: MutableState<Boolean>,
    errors: MutableState<List<String>>,
    vatId: MutableState<String>,
    companyName: MutableState<String>,
    companyAddress: MutableState<String>,
) {
    setCompanyLoading(companyLoading, true)
    setErrors(errors, emptyList())
    try {
        // The VAT id is trimmed and passed through Api.q before it goes into the path.
        val text = Api.request("/companies/${Api.q(readVatId(vatId).trim())}", "GET", null).decodeToString()
        val found = if (text.isBlank()) Api.json.decodeFromString(CompanyLookup.serializer(), "{}")
        else Api.json.decodeFromString(CompanyLookup.serializer(), text)
        setCompanyName(companyName, found.name)
        // A missing address clears the field rather than keeping the old value.
        setCompanyAddress(companyAddress, found.address ?: "")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setErrors(errors, listOf(e.userMessage))
    } finally {
        setCompanyLoading(companyLoading, false)
    }
}
