package si.brarovel.app.features.dogodki

import androidx.compose.runtime.Composable
import si.brarovel.app.features.klepet.ChatThreadScreen

/** Chat thread opened from the booking detail for the given id. */
@Composable
internal fun BookingClientChat(id: String) {
    // The id goes unchanged to ChatThreadScreen as its thread id.
    ChatThreadScreen(id)
}
