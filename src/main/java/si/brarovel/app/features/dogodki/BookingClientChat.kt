package si.brarovel.app.features.dogodki

import androidx.compose.runtime.Composable
import si.brarovel.app.core.ui.EmptyState

/** Chat thread opened from the booking detail for the given id. */
@Composable
internal fun BookingClientChat(id: String) {
    // The chat issue joins the thread screen here (ChatThreadScreen(id)); until then a note shows.
    EmptyState("Pogovor se odpre v zavihku Klepet.")
}
