/*
 * Renders the client detail page into the caller's column from a possibly null client and a shared
 * error message. Any error note is drawn first. A loaded client then gets a contact card followed
 * by booking and inquiry sections. A null client gets a loading row only while no error is set.
 */
package si.brarovel.app.features.stranke

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import si.brarovel.app.core.models.ClientDetail
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.EmailLink
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.PhoneLink
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.SectionTitle
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/** Page content of the client detail screen: contact card, bookings and inquiries. */
@Composable
internal fun ColumnScope.ClientDetailColumnContent(client: ClientDetail?, errorState: MutableState<String?>, nav: Navigator)
{
  errorState.value?.let { ErrorNote(it) }

  if (client != null)
  {
    Column(
      modifier = Modifier.brarovelCard(),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start
    ) {
      Text(text = client.name, style = T.headline)
      // Empty strings count as absent, so the link row is skipped when both values are null or
      // empty. A string of spaces is not empty and still shows.
      val phone = client.phone?.takeIf { it.isNotEmpty() }
      val email = client.email?.takeIf { it.isNotEmpty() }
      if (phone != null || email != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
          phone?.let { PhoneLink(it) }
          email?.let { EmailLink(it) }
        }
      }
      client.address?.takeIf { it.isNotEmpty() }?.let { address -> Text(text = address, color = AppTheme.mist, style = T.caption) }
      client.note?.takeIf { it.isNotEmpty() }?.let { note -> Text(text = note, modifier = Modifier.padding(top = 4.dp), color = AppTheme.mist, style = T.subheadline) }
      Text(text = "Dodana ${SL.date(client.createdAt)}", color = AppTheme.mist.copy(alpha = 0.7f), style = T.caption2)
    }
    Column(
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start
    ) {
      // The count subtitle is passed only for a non-empty list. Zero bookings give a null
      // subtitle, and the placeholder text below is shown instead.
      SectionTitle("Dogodki", client.bookings.takeIf { b -> b.isNotEmpty() }?.let { b -> SL.events(b.size) })
      if (client.bookings.isEmpty()) {
        Text(text = "Stranka še nima dogodkov.", color = AppTheme.mist, style = T.subheadline)
      } else {
        // ClientBookingContent is built with the navigator and then invoked for each booking.
        DividedList(items = client.bookings) { booking -> ClientBookingContent(nav)(booking) }
      }
    }
    Column(
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start
    ) {
      SectionTitle("Rezervacije")
      if (client.inquiries.isEmpty()) {
        Text(text = "Ni rezervacij.", color = AppTheme.mist, style = T.subheadline)
      } else {
        // Inquiry rows take no navigator, so a shared row renderer is passed directly as the
        // content.
        DividedList(items = client.inquiries, content = ClientInquiryContent.row)
      }
    }
  }
  else if (errorState.value == null)
  {
    // Shown only while there is no error, so a failed load leaves just the error note and no
    // spinner.
    LoadingRow()
  }
}
