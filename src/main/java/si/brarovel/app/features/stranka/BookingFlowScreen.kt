/*
 * Runs a booking flow in which a customer picks a date, a package and contact details, submits an
 * inquiry, and is then sent to a deposit checkout page. The screen composable keeps all flow state
 * in MutableState holders and passes them into top-level suspend functions. Those functions call
 * Api, decode JSON into model types and write results, busy flags and error messages back into the
 * same holders. Submitting validates the fields, posts the inquiry and then starts checkout at
 * once. A lifecycle observer detects the return from the payment page and fetches the reservation,
 * so the done step can show a paid, recorded or unfinished result. Smaller composables render step
 * headers, package rows, fields, the pay button, the closed notice and an account-creation card.
 */
package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.Brand
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.ApiException
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.CompanyLookup
import si.brarovel.app.core.models.DepositCheckout
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.InquiryCreated
import si.brarovel.app.core.models.LoginResponse
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.models.PublicSettings
import si.brarovel.app.core.models.Reservation
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BarIcon
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.EmailLink
import si.brarovel.app.core.ui.ErrorList
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.PageIntro
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PdfSheet
import si.brarovel.app.core.ui.PdfThumbnailCache
import si.brarovel.app.core.ui.PhoneLink
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.ScreenBackHandler
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.TopBarLeading
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.core.ui.downloadFirstPdf
import si.brarovel.app.core.ui.openInApp

// Entry composable of the booking flow screen. It holds the remembered state of the
// flow (steps, package choice, contact fields, PDF offer), loads packages and public
// settings, prefills the user's contact data, wires the lifecycle and back handling,
// and lays out the page.
@Composable
fun BookingFlowScreen(onShowOrders: () -> Unit) {
    // The context is handed down to the step content and is what checkout uses to open the payment
    // URL in the app.
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, and
    // the suspend helpers rethrow cancellation instead of reporting it.
    val scope = rememberCoroutineScope()
    // Holders created with rememberSaveable survive recreation. Packages, loading, lookups,
    // errors, reservation and pdf use plain remember and start over after recreation.
    val step = rememberSaveable { mutableStateOf(BookingStep.DATUM) }
    // Null means the package request has not finished yet. An empty list means it finished with
    // nothing active, or it failed.
    val packages = remember { mutableStateOf<List<PackageItem>?>(null) }
    val chosenId = rememberSaveable { mutableStateOf<String?>(null) }
    val name = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val partnerName = rememberSaveable { mutableStateOf("") }
    val partnerEmail = rememberSaveable { mutableStateOf("") }
    val partnerPhone = rememberSaveable { mutableStateOf("") }
    val vatId = rememberSaveable { mutableStateOf("") }
    val contactName = rememberSaveable { mutableStateOf("") }
    val companyAddress = rememberSaveable { mutableStateOf("") }
    val venue = rememberSaveable { mutableStateOf("") }
    val message = rememberSaveable { mutableStateOf("") }
    // A null date makes submit return before any request is sent.
    val date = rememberSaveable { mutableStateOf<LocalDate?>(null) }
    // The same flag is the busy state for both the inquiry request and the checkout request that
    // follows it.
    val loading = remember { mutableStateOf(false) }
    val lookingUp = remember { mutableStateOf(false) }
    val errors = remember { mutableStateOf<List<String>>(emptyList()) }
    // Filled from the POST /inquiries response. Checkout does nothing while it is null.
    val inquiryId = rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the checkout session id. The reservation lookup after payment and the account card use
    // it.
    val sessionId = rememberSaveable { mutableStateOf<String?>(null) }
    val reservation = remember { mutableStateOf<Reservation?>(null) }
    // Set when checkout fails for any reason other than a conflict. It selects the "recorded"
    // branch of the done step.
    val recordedWithoutPayment = rememberSaveable { mutableStateOf(false) }
    // While non-null, the offer PDF sheet at the bottom of the screen is shown.
    val pdf = remember { mutableStateOf<OfferPdf?>(null) }
    // The public settings, set only while bookings are closed.
    val closedSettings = remember { mutableStateOf<PublicSettings?>(null) }
    // Set to true just before the payment page opens, and cleared by the observer when the user
    // comes back.
    val awaitingCheckout = rememberSaveable { mutableStateOf(false) }

    // Load the active packages once. A failure just leaves the list empty. The current choice is kept
    // if it is still offered, otherwise the first package is chosen.
    LaunchedEffect(Unit) {
        // runCatching absorbs both network and decoding failures. A blank body is replaced before
        // decoding, and any exception ends as an empty list.
        val list = runCatching {
            val body = Api.request("/packages", "GET", null).decodeToString()
            Api.json.decodeFromString(ListSerializer(PackageItem.serializer()), body.ifBlank { "{}" })
        }.getOrNull().orEmpty().filter { it.isActive }
        // The list is stored even when empty, so the UI can tell a finished load apart from the
        // initial null.
        packages.value = list
        // Example: a saved id that is no longer offered is replaced by the first package's id.
        // With an empty list the choice becomes null.
        if (list.none { it.id == chosenId.value }) chosenId.value = list.firstOrNull()?.id
    }

    // Load the public booking gate once. A failure leaves it null, so the flow renders open.
    LaunchedEffect(Unit) {
        val settings = runCatching {
            val body = Api.request("/settings/public", "GET", null).decodeToString()
            Api.json.decodeFromString(PublicSettings.serializer(), body.ifBlank { "{}" })
        }.getOrNull()
        // Settings with bookingsOpen true are stored as null, the same as a failed request, so
        // only an explicit closed state blocks the flow.
        closedSettings.value = settings?.takeIf { !it.bookingsOpen }
    }

    // Prefill contact details from the signed-in user, only if the user hasn't typed anything yet.
    val userId = Session.user?.id
    // Keyed on the id read during composition, so the prefill runs again if a different user id is
    // seen, for example after an account is created.
    LaunchedEffect(userId) {
        val u = Session.user ?: return@LaunchedEffect
        // Both fields must be empty. If either has text, nothing is overwritten, and that includes
        // the phone.
        if (name.value.isEmpty() && email.value.isEmpty()) {
            name.value = u.name
            email.value = u.email
            phone.value = u.phone.orEmpty()
        }
    }

    // The lifecycle observer always starts the flow through the latest launcher.
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberUpdatedState lets the observer, registered once per lifecycle owner, always check
    // the payment with the current scope and state without being registered again.
    val startFlow = rememberUpdatedState<() -> Job> {
        // The lambda returns the launched Job, which matches the State<() -> Job> type that
        // observeReturn expects.
        scope.launch { bookingFlowAfterCheckoutAction(sessionId, reservation, step) }
    }
    // Keyed on the owner. A new owner disposes the old observer before the next one is registered.
    DisposableEffect(lifecycleOwner) {
        observeReturn(lifecycleOwner, awaitingCheckout, startFlow)
    }

    // Back navigation is offered only on PONUDBE and KONTAKT, and never while bookings are closed.
    // When it is false, no leading bar icon is added.
    val canGoBack = closedSettings.value == null &&
        (step.value == BookingStep.PONUDBE || step.value == BookingStep.KONTAKT)
    // System back and the bar icon both step through back(step), so the two paths cannot disagree.
    ScreenBackHandler(canGoBack) { back(step) }
    if (canGoBack) {
        TopBarLeading {
            BarIcon(Icons.AutoMirrored.Outlined.ArrowBack, "Nazaj") { back(step) }
        }
    }

    // Stays null until packages load or while nothing is chosen. Both event-type flags are then
    // false.
    val chosenPkg = packages.value?.find { it.id == chosenId.value }
    val isPoroka = chosenPkg?.eventType == EventType.POROKA
    val isPoslovnaZabava = chosenPkg?.eventType == EventType.POSLOVNA_ZABAVA

    PageScroll(topPadding = 20.dp) {
        // Every holder is passed by position, and many share the type MutableState<String>, so
        // swapping two arguments would still compile. Keep the order aligned with the
        // BookingFlowScreenStepContent constructor.
        with(
            BookingFlowScreenStepContent(
                step, date, errors, packages, pdf, chosenPkg, scope, chosenId, name, isPoslovnaZabava,
                lookingUp, vatId, companyAddress, isPoroka, partnerName, partnerEmail, partnerPhone,
                email, phone, venue, ctx, contactName, message, loading, inquiryId, sessionId,
                awaitingCheckout, recordedWithoutPayment, reservation, onShowOrders, closedSettings,
            ),
        ) { Content() }
    }

    // Dismissing the sheet clears pdf, which removes it. The download action passes the offer's
    // urls to downloadFirstPdf.
    pdf.value?.let { p ->
        PdfSheet(
            "Ponudba \u2014 ${p.pkg.name}",
            p.fileName,
            { pdf.value = null },
            { downloadFirstPdf(p.urls) },
        )
    }
}

/**
 * Returns to DATUM and clears the date, ids, reservation, payment flags, errors, message and
 * venue. Contact, partner and company fields and the package choice are kept, so a new booking
 * starts prefilled.
 */
internal fun reset( // ponastavi na začetni korak
    step: MutableState<BookingStep>,
    date: MutableState<LocalDate?>,
    recordedWithoutPayment: MutableState<Boolean>,
    inquiryId: MutableState<String?>,
    sessionId: MutableState<String?>,
    reservation: MutableState<Reservation?>,
    awaitingCheckout: MutableState<Boolean>,
    errors: MutableState<List<String>>,
    message: MutableState<String>,
    venue: MutableState<String>,
) {
    step.value = BookingStep.DATUM
    date.value = null; inquiryId.value = null; sessionId.value = null; reservation.value = null
    recordedWithoutPayment.value = false; awaitingCheckout.value = false; errors.value = emptyList()
    message.value = ""; venue.value = ""
}

/**
 * KONTAKT goes to PONUDBE and PONUDBE goes to DATUM. Any other step, including DATUM and KONCANO,
 * is left as it is.
 */
internal fun back(step: MutableState<BookingStep>) { // en korak nazaj
    step.value = when (step.value) {
        BookingStep.KONTAKT -> BookingStep.PONUDBE
        BookingStep.PONUDBE -> BookingStep.DATUM
        else -> step.value
    }
}

/**
 * Returns messages in a fixed order, and an empty list means the form is valid. Every check runs
 * on trimmed text, so " 12345 " counts as five characters and fails the phone rule.
 */
private fun validate(
    isCompany: Boolean,
    isWedding: Boolean,
    customerName: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    venue: MutableState<String>,
    partnerName: MutableState<String>,
    partnerEmail: MutableState<String>,
    partnerPhone: MutableState<String>,
    taxId: MutableState<String>,
    contactName: MutableState<String>, // kontaktna oseba (podjetje)
    companyAddress: MutableState<String>,
): List<String> = buildList {
    // The same field is the company name when isCompany is true, so the message changes with the
    // mode.
    if (customerName.value.trim().length < 2)
        add(if (isCompany) "Vpišite ime podjetja" else "Vpišite ime in priimek")
    // The only email rule is that an "@" is present, so "a@" passes.
    if (!email.value.trim().contains("@")) add("Vpišite veljaven e-naslov")
    if (phone.value.trim().length < 6) add("Vpišite telefonsko številko")
    if (venue.value.trim().length < 2) add("Vpišite prizorišče")
    // The wedding and company blocks are independent, and both add messages if both flags are
    // true.
    if (isWedding) {
        if (partnerName.value.trim().length < 2) add("Vpišite ime in priimek ženina")
        if (!partnerEmail.value.trim().contains("@")) add("Vpišite e-pošto ženina")
        if (partnerPhone.value.trim().length < 6) add("Vpišite telefon ženina")
    }
    if (isCompany) {
        if (taxId.value.trim().isEmpty()) add("Vpišite davčno številko podjetja")
        if (contactName.value.trim().length < 2) add("Vpišite ime in priimek kontaktne osebe")
        if (companyAddress.value.trim().isEmpty()) add("Vpišite naslov podjetja")
    }
}

/**
 * Asks the server for a deposit checkout for the stored inquiry and opens the returned URL. A
 * conflict sends the user back to DATUM with the date cleared and the server's message shown. Any
 * other failure marks the booking as recorded without payment and jumps to KONCANO without showing
 * an error.
 */
internal suspend fun bookingFlowScreenStartCheckout(
    context: Context,
    inquiryId: MutableState<String?>,
    busy: MutableState<Boolean>,
    errors: MutableState<List<String>>,
    sessionId: MutableState<String?>,
    awaitingCheckout: MutableState<Boolean>, // preusmeritev na plačilo
    date: MutableState<LocalDate?>,
    step: MutableState<BookingStep>,
    recordedWithoutPayment: MutableState<Boolean>,
) {
    // Without an inquiry id nothing happens and busy is left untouched.
    val inq = inquiryId.value ?: return
    busy.value = true; errors.value = emptyList()
    try {
        // body(...) can yield null, so the Elvis operator supplies an empty JSON object as the
        // request body.
        val bytes = Api.request("/payments/deposit", "POST", body("inquiryId" to inq) ?: JsonObject(emptyMap()))
        val text = bytes.decodeToString()
        // A blank response is decoded as "{}". Whether that succeeds depends on the
        // DepositCheckout defaults, and a decode failure falls into the generic catch.
        val checkout: DepositCheckout = Api.json.decodeFromString(
            DepositCheckout.serializer(),
            if (text.isBlank()) "{}" else text,
        )
        // A URL that does not start with "http", including an empty one, is thrown as a server
        // error. It ends in the recorded-without-payment branch, not on the date step.
        if (!checkout.url.startsWith("http")) throw ApiException.Server("Neveljaven naslov plačila")
        // sessionId and awaitingCheckout are set before the payment page opens.
        sessionId.value = checkout.sessionId
        // The flag has to be true before the app pauses for the payment page. Otherwise the
        // observer never records the pause and never detects the return.
        awaitingCheckout.value = true
        openInApp(context, checkout.url) // plačilo se odpre v aplikaciji
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException.Conflict) {
        // ob sporu ponastavi datum in pokaži napako
        date.value = null; errors.value = listOf(e.userMessage); step.value = BookingStep.DATUM
    } catch (e: Exception) {
        // ob drugih napakah pokaži zaključni korak
        recordedWithoutPayment.value = true; step.value = BookingStep.KONCANO
    } finally { busy.value = false }
}

/**
 * Runs after the user returns from payment. It looks up the reservation by checkout session id and
 * always ends on KONCANO. The done step then shows "confirmed" only when the reservation is paid,
 * and otherwise shows the unfinished branch, since recordedWithoutPayment is false on this path.
 */
internal suspend fun bookingFlowScreenAfterCheckout(
    paymentRef: MutableState<String?>,
    reservation: MutableState<Reservation?>,
    step: MutableState<BookingStep>,
) {
    // Without a session id the step is left unchanged.
    val id = paymentRef.value ?: return
    // best-effort: a failed lookup leaves the reservation empty; the done
    // screen is shown anyway
    val res = runCatching {
        val text = Api.request("/payments/reservation/$id", "GET", null).decodeToString()
        if (text.isBlank()) Api.json.decodeFromString(Reservation.serializer(), "{}")
        else Api.json.decodeFromString(Reservation.serializer(), text)
    }.getOrNull()
    reservation.value = res
    step.value = BookingStep.KONCANO
}

/**
 * Validates, builds the inquiry body, posts it, stores the new id and then hands off to checkout.
 * paymentRef and paying are the session id and awaitingCheckout holders under other names.
 */
internal suspend fun bookingFlowScreenSubmit(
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
    recordedWithoutPayment: MutableState<Boolean>,
) {
    // partnered is passed as isWedding and company as isCompany. The positional order matches
    // validate's signature.
    val errs = validate(company, partnered, plannerName, plannerEmail, plannerPhone, eventVenue,
        partnerName, partnerEmail, partnerPhone, vatId, companyContact, companyAddress)
    // Errors are replaced on every submit, so a valid form clears earlier messages.
    errors.value = errs
    val date = eventDate.value
    // Returns early on validation errors or a missing date, before any busy flag is set.
    if (errs.isNotEmpty() || date == null) return

    // Naming rule: solo booking → the planner's name; partnered booking →
    // "Planner in Partner".
    val bookingName = if (partnered)
        listOf(plannerName.value, partnerName.value)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" in ")
    else
        plannerName.value.trim()

    // Fields that do not apply to the active mode are sent as empty strings. eventType falls back
    // to DRUGO when no package is chosen, and services is empty in that case.
    val body = body(
        "name" to bookingName,
        "email" to plannerEmail.value.trim(),
        "phone" to plannerPhone.value.trim(),
        "contactName" to if (company) companyContact.value else "",
        "vatId" to if (company) vatId.value else "",
        "companyAddress" to if (company) companyAddress.value else "",
        "partnerName" to if (partnered) partnerName.value else "",
        "partnerEmail" to if (partnered) partnerEmail.value.trim() else "",
        "partnerPhone" to if (partnered) partnerPhone.value else "",
        "eventType" to (selectedPkg?.eventType ?: EventType.DRUGO).raw,
        "eventDate" to SL.isoDay(date),
        "venue" to eventVenue.value.trim(),
        "services" to (selectedPkg?.let { listOf(it.name) } ?: emptyList()),
        "message" to note.value,
    )
    // Set only after validation passes, so an invalid form never shows a spinner.
    loading.value = true
    try {
        val text = Api.request("/inquiries", "POST", body).decodeToString()
        val created = if (text.isBlank()) Api.json.decodeFromString(InquiryCreated.serializer(), "{}")
        else Api.json.decodeFromString(InquiryCreated.serializer(), text)
        inquiryId.value = created.id
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errors.value = listOf(e.userMessage)
        return
    } finally {
        loading.value = false
    }
    // Inquiry stored → start the payment checkout right away.
    bookingFlowScreenStartCheckout(context, inquiryId, loading, errors, paymentRef, paying, eventDate, step, recordedWithoutPayment)
}

/**
 * Fetches a company by its trimmed VAT id and copies its name and address into the form. A missing
 * address becomes an empty string. On failure the fields keep their values and the error list
 * holds one message.
 */
internal suspend fun lookupCompany(
    companyLoading: MutableState<Boolean>,
    errors: MutableState<List<String>>,
    vatId: MutableState<String>,
    companyName: MutableState<String>,
    companyAddress: MutableState<String>,
) {
    companyLoading.value = true
    // Earlier messages, including validation errors, are cleared when a lookup starts.
    errors.value = emptyList()
    try {
        val text = Api.request("/companies/${Api.q(vatId.value.trim())}", "GET", null).decodeToString()
        val found = if (text.isBlank()) Api.json.decodeFromString(CompanyLookup.serializer(), "{}")
        else Api.json.decodeFromString(CompanyLookup.serializer(), text)
        companyName.value = found.name
        companyAddress.value = found.address ?: ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errors.value = listOf(e.userMessage)
    } finally {
        companyLoading.value = false
    }
}

// === Vrnitev iz brskalnika ==================================================================

/// Če aktivnost med čakanjem na vrnitev gre v pavzo, si to zapomni; ob naslednjem nadaljevanju
/// počisti čakanje in enkrat sproži trenutni onReturn.
private fun DisposableEffectScope.observeReturn(
    owner: LifecycleOwner,
    awaitingReturn: MutableState<Boolean>,
    onReturn: State<() -> Job>
): DisposableEffectResult {
    // A plain local captured by the observer. It lives only as long as this effect and starts as
    // false on every registration.
    var paused = false
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // A pause counts only while a checkout return is awaited, so ordinary backgrounding is
            // ignored.
            Lifecycle.Event.ON_PAUSE -> if (awaitingReturn.value) paused = true
            Lifecycle.Event.ON_RESUME -> {
                // Both conditions are needed. A resume with no pause recorded since the flag was
                // set does not trigger the callback.
                if (awaitingReturn.value && paused) {
                    paused = false
                    // The flag and the pause are cleared before the callback runs, so a later
                    // resume does not start a second lookup.
                    awaitingReturn.value = false
                    // The value is read at event time, so the callback uses the latest lambda
                    // given through rememberUpdatedState.
                    onReturn.value.invoke()
                }
            }
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps a departed screen from reacting to lifecycle events.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

// === Predogledi ponudb ==================================================================

/// Vnaprej naloži predoglede PDF-jev aktivnih paketov; če nalaganje paketov ne uspe, je seznam prazen.
suspend fun prefetchOfferPreviews(context: Context) {
    // Uses the same package request as the screen. Any failure, or a null result, becomes an empty
    // list.
    val packages = runCatching {
        val text = Api.request("/packages", "GET", null).decodeToString()
        if (text.isBlank()) Api.json.decodeFromString<List<PackageItem>>("{}")
        else Api.json.decodeFromString<List<PackageItem>>(text)
    }.getOrNull() ?: emptyList()
    // Only active packages are prefetched. Each one is wrapped in an OfferPdf with a null second
    // argument just to get its preview URLs.
    PdfThumbnailCache.prefetch(context, packages.filter { it.isActive }.map { OfferPdf(it, null).previewUrls })
}

/**
 * A date becomes the instant of its midnight in the device's default zone, so the same date gives
 * different instants on devices set to different zones.
 */
internal fun LocalDate.toPricingInstant(): Instant =
    atStartOfDay(ZoneId.systemDefault()).toInstant()

@Composable
internal fun BookingStepHeader(num: Int, title: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The total in the label is fixed at 3, whatever num is passed.
        Eyebrow("Korak $num od 3"); Text(title, style = T.title2)
    }
}

@Composable
internal fun BookingChosenDate(date: LocalDate?) {
    // Nothing is drawn until a date is chosen.
    if (date == null) return
    Column(Modifier.fillMaxWidth().background(AppTheme.accent.copy(alpha = 0.1f), AppTheme.cardShape)
        .border(1.dp, AppTheme.accent.copy(alpha = 0.4f), AppTheme.cardShape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("Izbrani termin", color = AppTheme.mist, style = T.caption2)
        Text(SL.longDate(date), style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
    }
}

@Composable
internal fun BookingPackageOption(
    title: String,
    price: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selection changes the fill, border colour, icon and tint. The whole row is the click
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppTheme.fieldShape)
            .background(if (selected) AppTheme.accent.copy(alpha = 0.1f) else AppTheme.night, AppTheme.fieldShape)
            .border(1.dp, if (selected) AppTheme.accent else AppTheme.hairlineStrong, AppTheme.fieldShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            if (selected) Icons.Default.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (selected) AppTheme.accent else AppTheme.mist,
        )
        // The weight makes the title take the free width, which pushes the price to the trailing
        // edge.
        Text(title, modifier = Modifier.weight(1f), style = T.subheadline.copy(fontWeight = FontWeight.Medium))
        Text(price, color = AppTheme.accent, style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
    }
}

@Composable
internal fun BookingField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    input: BookingInput = BookingInput.TEXT,
) {
    // The input kind picks the keyboard. Email gets no auto-capitalization, while text and phone
    // both get Words.
    LabeledField(label) {
        BrarovelTextField(
            value = value,
            onValueChange = onChange,
            keyboardType = when (input) {
                BookingInput.EMAIL -> KeyboardType.Email
                BookingInput.PHONE -> KeyboardType.Phone
                BookingInput.TEXT -> KeyboardType.Text
            },
            capitalization = if (input == BookingInput.EMAIL) KeyboardCapitalization.None else KeyboardCapitalization.Words,
        )
    }
}

@Composable
internal fun BookingPayButton(saving: Boolean, note: String?, onClick: () -> Unit) {
    val shape = CircleShape
    val interaction = remember { MutableInteractionSource() }
    // Pressed state comes from the interaction source. With indication set to null, switching the
    // fill to accentSoft is the only visual feedback on press.
    val pressed = interaction.collectIsPressedAsState()
    val fill = if (pressed.value) AppTheme.accentSoft else AppTheme.accent
    // While saving, the fill is drawn at half alpha and clicks are disabled.
    Column(
        Modifier.fillMaxWidth().clip(shape).background(fill.copy(alpha = if (saving) 0.5f else 1f), shape)
            .clickable(interactionSource = interaction, indication = null, enabled = !saving, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            if (saving) {
                CircularProgressIndicator(Modifier.size(14.dp), color = AppTheme.ink, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text((if (saving) "Shranjujem\u2026" else "Pla\u010daj rezervacijo").uppercase(SL.locale), style = T.eyebrow, color = AppTheme.ink)
        }
        // The note appears only when not saving and non-null, and it is limited to one line.
        if (!saving && note != null) Text(note, style = T.caption2, color = AppTheme.ink.copy(alpha = 0.75f), maxLines = 1)
    }
}

// =============================================================================
// MARK: - Closed notice
// =============================================================================

@Composable
internal fun BookingClosedNotice(settings: PublicSettings) {
    // The email link is always shown. The phone link appears only when the phone is non-null and
    // non-empty.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Rezervacije so trenutno zaprte", style = T.title2)
        PageIntro("Novih terminov zdaj ne sprejemava. \u010ce imate dogodek v mislih, nama vseeno pi\u0161ite \u2014 oglasiva se, takoj ko bo mogo\u010de.")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            EmailLink(settings.email)
            settings.phone?.takeIf { s -> s.isNotEmpty() }?.let { p -> PhoneLink(p) }
        }
    }
}

// Final step of the booking flow, shown once the reservation has been made
// and its payment state is known.
@Composable
internal fun BookingDoneStep(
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
        // A paid reservation wins over isRecorded. When neither applies, the unfinished branch
        // with a retry button is shown, and that includes a null reservation.
        when {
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
                    "Ara ${SL.eur(reservation.depositCents ?: Brand.depositCents)} je plačana. " +
                        "Potrdilo in račun sta na ${reservation.email}.",
                    style = T.subheadline,
                    color = AppTheme.mist,
                )
                // Signed-in users get a link to their orders. Guests see the account card only
                // when accountName is non-null.
                if (Session.user != null) {
                    PrimaryButton("Odpri moja naročila", onClick = onOpenBookings)
                } else if (accountName != null) {
                    // accountName fills the card's sessionId parameter and the reservation email
                    // fills username.
                    BookingCreateAccountCard(accountName, reservation.email)
                }
                GhostButton("Nova rezervacija", onClick = onStartOver)
            }
            isRecorded -> {
                Text("Rezervacija je zabeležena", style = T.title2)
                Text(
                    "Hvala. Spletno plačilo trenutno ni na voljo, zato se oglasiva sama " +
                        "— običajno v enem delovnem dnevu — in uredimo plačilo za rezervacijo ${SL.eur(Brand.depositCents)}.",
                    style = T.subheadline,
                    color = AppTheme.mist,
                )
                PrimaryButton("V redu", onClick = onStartOver)
            }
            else -> {
                Text("Plačilo ni bilo dokončano", style = T.title2)
                Text(
                    "Rezervacija je zabeležena, plačilo ${SL.eur(Brand.depositCents)} pa še ni izvedeno. " +
                        "Termin potrdite s ponovnim plačilom ali počakajte, da se javiva sama.",
                    style = T.subheadline,
                    color = AppTheme.mist,
                )
                // Errors are rendered only in this branch, for example a conflict message from a
                // retried checkout.
                if (errors.isNotEmpty()) ErrorList(errors)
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

@Composable
private fun BookingCreateAccountCard(sessionId: String, username: String) {
    // The card has its own scope, so an account request in progress is cancelled if the card
    // leaves composition.
    val scope = rememberCoroutineScope()
    val password = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.brarovelCard(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Eyebrow("Spremljajte rezervacijo")
        Text(
            "Nastavite geslo in v aplikaciji boste videli stanje rezervacije, vprašalnike in račune. " +
                "Uporabniško ime je $username.",
            color = AppTheme.mist,
            style = T.subheadline,
        )
        LabeledField(
            "Geslo",
            "Vsaj 8 znakov.",
        ) {
            // The helper returns a composable lambda, and the trailing () invokes it immediately
            // within this field slot.
            BookingCreateAccountCardPasswordField(password, scope, sessionId, busy, error)()
        }
        error.value?.let { ErrorNote(it) }
        // The button stays disabled until the password has at least 8 characters and no request is
        // running.
        PrimaryButton(
            text = if (busy.value) "Ustvarjam…" else "Ustvari račun",
            onClick = { createBookingAccount(scope, sessionId, busy, error, password) },
            enabled = !busy.value && password.value.length >= 8,
        )
    }
}

/**
 * Sets a password for the account tied to this reservation session and signs the user in with the
 * response.
 */
internal fun createBookingAccount(
    scope: CoroutineScope,
    sessionId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    password: MutableState<String>,
) {
    // Launched in the caller's scope. busy disables the button, and any earlier error is cleared
    // before the request.
    scope.launch {
        busy.value = true
        error.value = null
        try {
            val bytes = Api.request(
                "/payments/reservation/$sessionId/account",
                "POST",
                body("password" to password.value) ?: JsonObject(emptyMap()),
            )
            // An empty response body is decoded as an empty JSON object.
            val text = bytes.decodeToString()
            val response: LoginResponse = if (text.isBlank()) {
                Api.json.decodeFromString(LoginResponse.serializer(), "{}")
            } else {
                Api.json.decodeFromString(LoginResponse.serializer(), text)
            }
            // The session is adopted only after a successful decode. On failure the password is
            // kept and the user-facing message is shown.
            Session.adopt(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.userMessage
        } finally {
            busy.value = false
        }
    }
}
