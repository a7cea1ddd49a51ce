/*
 * Renders the customer's orders page inside a caller's column as three stacked sections: items
 * awaiting action (unpaid deposits and event forms to fill in), bookings, and invoices. The
 * function only reads the lists it is given and writes user actions back into the caller's
 * MutableState holders: a form's token goes into fillToken, and paying, checkoutOpen and error go
 * to payInquiry. Payment runs as a coroutine in the supplied scope. While paying holds any value,
 * every pay button is disabled.
 */
package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.Brand
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.Invoice
import si.brarovel.app.core.models.MyInquiry
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.SectionTitle
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

// Page content of the orders list: pending deposits and event forms, bookings and invoices.
@Composable
fun ColumnScope.OrdersListPageContent(
    unpaid: List<MyInquiry>,
    openForms: List<FormResponse>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    paying: MutableState<String?>,
    checkoutOpen: MutableState<Boolean>,
    fillToken: MutableState<String?>,
    paid: List<MyInquiry>,
    otherBookings: List<Booking>,
    inquiries: MutableState<List<MyInquiry>?>,
    onBook: () -> Unit,
    nav: Navigator,
    invoices: MutableState<List<Invoice>>,
    openInvoice: MutableState<Invoice?>,
) {
            // The error sits above all sections. While it is set, it also replaces the bookings
            // loading row below.
            error.value?.let { ErrorNote(it) }

            // The whole waiting section, title included, is skipped when both the unpaid and
            // openForms lists are empty.
            if (unpaid.isNotEmpty() || openForms.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionTitle("Čaka na vas")
                    unpaid.forEach { inv ->
                        Column(
                            modifier = Modifier.brarovelCard(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(orderTitle(inv), style = T.subheadline.copy(fontWeight = FontWeight.Medium))
                            // The amount is the inquiry's own depositCents, falling back to
                            // Brand.depositCents when that is null.
                            Text(
                                "Ara ${SL.eur(inv.depositCents ?: Brand.depositCents)} še ni plačana — termin je potrjen šele s plačilom.",
                                style = T.caption, color = AppTheme.mist,
                            )
                            // Only the card whose id equals paying.value shows the opening label.
                            // The enabled flag, however, turns off every card's button while any
                            // payment is pending, so a second checkout cannot be started from this
                            // page.
                            PrimaryButton(
                                if (paying.value == inv.id) "Odpiram plačilo…" else "Plačaj aro",
                                enabled = paying.value == null,
                                fullWidth = true,
                                onClick = { scope.launch { payInquiry(inv, context, paying, checkoutOpen, error) } },
                            )
                        }
                    }
                    openForms.forEach { form ->
                        Column(
                            modifier = Modifier.brarovelCard(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text("Podatki dogodka", style = T.subheadline.copy(fontWeight = FontWeight.Medium))
                            // When the form has no booking, the event type and date line is left
                            // out and only the title remains.
                            form.booking?.let { b ->
                                Text("${b.eventType.label} · ${SL.date(b.eventDate)}", style = T.caption, color = AppTheme.mist)
                            }
                            // A form without an access token gets no fill button. Tapping the
                            // button stores the token in fillToken for the caller to act on.
                            form.accessToken?.let { token ->
                                PrimaryButton(
                                    "Izpolni podatke dogodka", fullWidth = true,
                                    onClick = { fillToken.value = token },
                                )
                            }
                        }
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionTitle("Rezervacije")
                // A null list means the inquiries have not loaded yet. With a null list and an
                // error set, this section shows only its title, because the error is already
                // displayed above.
                val list = inquiries.value
                when {
                    list == null -> {
                        if (error.value == null) LoadingRow()
                    }
                    // The empty state is chosen from paid and otherBookings, not from the raw
                    // list. For example, if three inquiries are loaded but none are paid, the list
                    // is not empty, so the text says no booking is confirmed by a deposit yet. The
                    // "no bookings at all" text appears only for a loaded, empty list.
                    paid.isEmpty() && otherBookings.isEmpty() -> Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        EmptyState(
                            if (list.isEmpty()) "Še nimate rezervacij."
                            else "Nobena rezervacija še ni potrjena s plačilom are.",
                        )
                        GhostButton("Rezerviraj termin", onClick = onBook)
                    }
                    else -> {
                        // Paid inquiries and other bookings render as two separate divided lists,
                        // each only when it has entries.
                        if (paid.isNotEmpty()) {
                            DividedList(items = paid) { inv -> OrdersInquiryItem(inv, nav) }
                        }
                        if (otherBookings.isNotEmpty()) {
                            DividedList(items = otherBookings) { b -> OrdersBookingItem(b, nav) }
                        }
                    }
                }
            }

            // The invoices section is hidden when there are no invoices. The row content is built
            // by OrdersListInvoiceItem, which receives the openInvoice holder.
            if (invoices.value.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionTitle("Računi")
                    DividedList(items = invoices.value, content = OrdersListInvoiceItem(openInvoice))
                }
            }
        }
