package si.brarovel.app.features.klepet

import androidx.compose.runtime.Composable
import si.brarovel.app.core.chat.ChatConversationBooking
import si.brarovel.app.features.dogodki.BookingDetailScreen

/**
 * Shows the booking detail screen for the conversation's booking.
 */
internal class BookingDetailSlot(
    private val booking: ChatConversationBooking,
) : @Composable () -> Unit {
    /**
     * Only the booking id reaches the screen; nothing else from the conversation booking.
     */
    @Composable override fun invoke() = BookingDetailScreen(booking.id)
}
