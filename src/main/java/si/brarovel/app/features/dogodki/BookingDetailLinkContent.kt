/*
 * Renders the link section only for team viewers whose event has an access token.
 */
package si.brarovel.app.features.dogodki

import androidx.compose.runtime.Composable
import si.brarovel.app.core.models.FormResponse

@Composable
internal fun BookingDetailLinkContent(
    eventDetails: FormResponse?,
    isTeam: Boolean,
    linkEmail: androidx.compose.runtime.MutableState<String>
) {
    // takeIf yields null when isTeam is false, which skips everything below.
    val event = eventDetails?.takeIf { isTeam }
    event?.accessToken?.let { token ->
        LinkContent(event.id, token, linkEmail.value) { linkEmail.value = it }
    }
}
