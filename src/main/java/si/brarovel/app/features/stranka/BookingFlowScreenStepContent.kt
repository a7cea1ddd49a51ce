/*
 * Renders the four-step booking flow (pick a day, review offers, enter contact details, done) or a
 * closed notice, and moves the customer between steps by writing to shared state holders. The
 * caller owns every MutableState passed in, so each write here (step, date, errors, chosen package
 * id, form text, offer preview) is seen by the caller and triggers recomposition. Only the contact
 * step's pay button and the done step's retry and start-over actions launch work; they hand the
 * holders themselves to bookingFlowSubmitAction, bookingFlowStartCheckoutAction and reset, which
 * set busy, errors, ids and the step. Steps advance in order: a picked date leads to offers, the
 * book button leads to contact, and the submit action decides when the done step is reached.
 */
package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import si.brarovel.app.core.Brand
import si.brarovel.app.core.Pricing
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.models.PublicSettings
import si.brarovel.app.core.models.Reservation
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorList
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/**
 * Bundles the flow's state so Content can be called without a long parameter list. Holders are
 * read and written live, but chosen, isCompany and isWedding are plain values fixed when this
 * object is built, so tapping a package option changes chosenId only, and chosen stays the same
 * until the caller builds a new instance.
 */
internal class BookingFlowScreenStepContent(
    private val step: MutableState<BookingStep>,
    private val date: MutableState<LocalDate?>,
    private val errors: MutableState<List<String>>,
    private val packages: MutableState<List<PackageItem>?>,
    private val offerPdf: MutableState<OfferPdf?>,
    private val chosen: PackageItem?,
    private val scope: CoroutineScope,
    private val chosenId: MutableState<String?>,
    private val name: MutableState<String>,
    private val isCompany: Boolean,
    private val lookingUp: MutableState<Boolean>,
    private val vatId: MutableState<String>,
    private val companyAddress: MutableState<String>,
    private val isWedding: Boolean,
    private val partnerName: MutableState<String>,
    private val partnerEmail: MutableState<String>,
    private val partnerPhone: MutableState<String>,
    private val email: MutableState<String>,
    private val phone: MutableState<String>,
    private val venue: MutableState<String>,
    private val context: Context,
    private val contactName: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val inquiryId: MutableState<String?>,
    private val sessionId: MutableState<String?>,
    private val awaitingCheckout: MutableState<Boolean>,
    private val recordedWithoutPayment: MutableState<Boolean>,
    private val reservation: MutableState<Reservation?>,
    private val onShowOrders: () -> Unit,
    private val closedSettings: MutableState<PublicSettings?>,
) {
    // Runs inside the caller's Column through the ColumnScope receiver. Because it reads
    // closedSettings.value and step.value, any change to either recomposes it and swaps the whole
    // step.
    @Composable
    @Suppress("CyclomaticComplexMethod")
    fun ColumnScope.Content() {
            // A non-null closedSettings wins over every step, so the step holder keeps its value
            // underneath and the flow reappears at that step once the settings are cleared.
            val settings = closedSettings.value
            if (settings != null) {
                BookingClosedNotice(settings)
            } else {
            // Each branch draws one step. Only DATUM, PONUDBE and the KONCANO buttons change step
            // here; the move to KONCANO happens inside the submit and checkout actions.
            when (step.value) {
                BookingStep.DATUM -> {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Step numbers are passed by hand, so they must be kept in sync with the
                        // order of the branches.
                        BookingStepHeader(1, "Izberite dan vašega dogodka")
                        // Errors left over from a later step are shown here too if the customer
                        // was sent back to this step with errors still set.
                        if (errors.value.isNotEmpty()) ErrorList(errors.value)
                        // Picking a day does three things at once: it stores the date, clears any
                        // old errors so they do not follow the customer forward, and jumps
                        // straight to the offers step without a separate confirm button.
                        AvailabilityCalendar(date.value) { picked ->
                            date.value = picked
                            errors.value = emptyList()
                            step.value = BookingStep.PONUDBE
                        }
                    }
                }

                BookingStep.PONUDBE -> {
                    // A local composable so the button reads packages.value when it is drawn. The
                    // check is only for null, so an empty list still enables it and the customer
                    // can go on without a price list.
                    @Composable
                    fun bookButton() = PrimaryButton(
                        text = "Rezerviraj termin",
                        onClick = { step.value = BookingStep.KONTAKT },
                        enabled = packages.value != null,
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        BookingStepHeader(2, "Preverite ponudbo")
                        BookingChosenDate(date.value)
                        val loaded = packages.value
                        // Null means the packages are still loading. An empty list means they
                        // loaded with nothing in them, and that case shows a notice instead of
                        // cards.
                        if (loaded == null) {
                            LoadingRow()
                        } else {
                            if (loaded.isEmpty()) {
                                EmptyState("Cenik trenutno ni na voljo. Nadaljujte — ponudbo pripraviva po meri.")
                            }
                            // Prices and seasons are worked out for the chosen day. If no day is
                            // set, they fall back to today, so the cards still show a price.
                            val pricingAt = (date.value ?: LocalDate.now()).toPricingInstant()
                            loaded.forEach { pkg ->
                                val pdf = OfferPdf(pkg, date.value)
                                OfferCard(
                                    pkg = pkg,
                                    price = Pricing.price(pkg, pricingAt),
                                    subtitle = Pricing.activeSeason(pkg.seasons, pricingAt)
                                        ?.let { "${it.name} · ${it.range}" },
                                    highlighted = false,
                                    onClick = { offerPdf.value = pdf },
                                    pages = pdf.previewUrls,
                                )
                            }
                        }
                        // Placed after the list so it shows under all cards, and also while
                        // loading, when it is disabled.
                        bookButton()
                    }
                }

                BookingStep.KONTAKT -> {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        BookingStepHeader(3, "Vaši podatki")
                        BookingChosenDate(date.value)
                        // The package picker only shows once the price list has loaded.
                        packages.value?.takeIf { it.isNotEmpty() }?.let { loaded ->
                            val pricingAt = (date.value ?: LocalDate.now()).toPricingInstant()
                            Column(
                                modifier = Modifier.brarovelCard(),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Eyebrow("Izberite ponudbo")
                                loaded.forEach { p ->
                                    val title = p.name
                                    // A null price falls back to the fixed text instead of a euro
                                    // amount. For example, a package with no price for that date
                                    // reads "po dogovoru".
                                    val price = Pricing.price(p, pricingAt)?.let(SL::eur)
                                        ?: "po dogovoru"
                                    BookingPackageOption(
                                        title = title,
                                        price = price,
                                        selected = chosenId.value == p.id,
                                        onClick = { chosenId.value = p.id },
                                    )
                                }
                            }
                        }
                        Column(
                            modifier = Modifier.brarovelCard(),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // isWedding is checked before isCompany, so if both are true the
                            // wedding form is shown. In every branch, name holds the first
                            // person's name or the company name, and email and phone are shared.
                            if (isWedding) {
                                Eyebrow("Nevesta")
                                BookingField("Ime in priimek", name.value, { name.value = it })
                                BookingField("E-pošta", email.value, { email.value = it }, BookingInput.EMAIL)
                                BookingField("Telefon", phone.value, { phone.value = it }, BookingInput.PHONE)
                                Eyebrow("Ženin", Modifier.padding(top = 6.dp))
                                BookingField("Ime in priimek", partnerName.value, { partnerName.value = it })
                                BookingField("E-pošta", partnerEmail.value, { partnerEmail.value = it }, BookingInput.EMAIL)
                                BookingField("Telefon", partnerPhone.value, { partnerPhone.value = it }, BookingInput.PHONE)
                            } else if (isCompany) {
                                Eyebrow("Podjetje")
                                LabeledField(
                                    "Davčna številka",
                                    "Ime in naslov poiščemo v registru.",
                                ) {
                                    // A new lookup object is built and called on each
                                    // recomposition. Because it gets the holders, a successful
                                    // lookup can fill name and companyAddress in the fields below,
                                    // and it can report failures through errors.
                                    BookingFlowCompanyLookup(
                                        vatId = vatId,
                                        scope = scope,
                                        name = name,
                                        companyAddress = companyAddress,
                                        lookingUp = lookingUp,
                                        errors = errors,
                                    )()
                                }
                                // In the company form, name holds the company name, and the person
                                // goes in contactName. This is the only branch that uses
                                // contactName.
                                BookingField("Ime podjetja", name.value, { name.value = it })
                                BookingField("Naslov podjetja", companyAddress.value, { companyAddress.value = it })
                                Eyebrow("Kontaktna oseba", Modifier.padding(top = 6.dp))
                                BookingField("Ime in priimek", contactName.value, { contactName.value = it })
                                BookingField("E-pošta", email.value, { email.value = it }, BookingInput.EMAIL)
                                BookingField("Telefon", phone.value, { phone.value = it }, BookingInput.PHONE)
                            } else {
                                BookingField("Ime in priimek", name.value, { name.value = it })
                                BookingField("E-pošta", email.value, { email.value = it }, BookingInput.EMAIL)
                                BookingField("Kontaktni telefon", phone.value, { phone.value = it }, BookingInput.PHONE)
                            }
                            // Venue and the optional message are shown whatever the customer type,
                            // so the submit action always gets them.
                            BookingField("Prizorišče", venue.value, { venue.value = it })
                            LabeledField("Sporočilo (neobvezno)") { BookingFlowMessageField(message)() }
                        }
                        // Validation or submit errors set by bookingFlowSubmitAction appear under
                        // the form, above the pay button.
                        if (errors.value.isNotEmpty()) ErrorList(errors.value)
                        // The deposit amount comes from Brand.depositCents and is formatted by
                        // SL.eur, so the text follows that constant.
                        Text(
                            "Termin je rezerviran s plačilom ${SL.eur(Brand.depositCents)}, " +
                                "ki se odšteje od končnega zneska. Preostanek se poravna po dogodku.",
                            style = T.caption,
                            color = AppTheme.mist,
                        )
                        // note stays null until a day is chosen. listOfNotNull drops the
                        // package name when none was chosen, e.g. just the long date.
                        BookingPayButton(
                            saving = busy.value,
                            note = date.value?.let { d ->
                                listOfNotNull(chosen?.name, SL.longDate(d)).joinToString(" · ")
                            },
                        ) {
                            // Runs in the caller's scope and hands over the holders themselves,
                            // not their values, so bookingFlowSubmitAction can set busy, errors, ids and
                            // step while it runs.
                            scope.launch {
                                bookingFlowSubmitAction(
                                    isWedding = isWedding,
                                    isCompany = isCompany,
                                    chosen = chosen,
                                    name = name,
                                    email = email,
                                    phone = phone,
                                    venue = venue,
                                    partnerName = partnerName,
                                    partnerEmail = partnerEmail,
                                    partnerPhone = partnerPhone,
                                    vatId = vatId,
                                    contactName = contactName,
                                    companyAddress = companyAddress,
                                    errors = errors,
                                    date = date,
                                    message = message,
                                    busy = busy,
                                    inquiryId = inquiryId,
                                    context = context,
                                    sessionId = sessionId,
                                    awaitingCheckout = awaitingCheckout,
                                    step = step,
                                    recordedWithoutPayment = recordedWithoutPayment,
                                )
                            }
                        }
                    }
                }

                // onStartOver passes reset only date, step, ids, reservation, flags, errors, message
                // and venue. Name, email, phone and the partner and company fields are not passed
                // in.
                BookingStep.KONCANO -> BookingDoneStep(
                    reservation = reservation.value,
                    isRecorded = recordedWithoutPayment.value,
                    accountName = sessionId.value,
                    errors = errors.value,
                    isStartingPayment = busy.value,
                    onOpenBookings = onShowOrders,
                    onRetryPayment = {
                        scope.launch {
                            // Retry gets the inquiryId holder and none of the form fields, so it
                            // only restarts checkout for the inquiry whose id is held there. While
                            // it runs, busy feeds isStartingPayment.
                            bookingFlowStartCheckoutAction(
                                context = context,
                                inquiryId = inquiryId,
                                busy = busy,
                                errors = errors,
                                sessionId = sessionId,
                                awaitingCheckout = awaitingCheckout,
                                date = date,
                                step = step,
                                recordedWithoutPayment = recordedWithoutPayment,
                            )
                        }
                    },
                    onStartOver = {
                        reset(
                            step = step,
                            date = date,
                            recordedWithoutPayment = recordedWithoutPayment,
                            inquiryId = inquiryId,
                            sessionId = sessionId,
                            reservation = reservation,
                            awaitingCheckout = awaitingCheckout,
                            errors = errors,
                            message = message,
                            venue = venue,
                        )
                    },
                )
            }
            }
    }
}
