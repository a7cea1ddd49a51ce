package si.brarovel.app.features.navigation

import androidx.compose.runtime.MutableState

/**
 * Runs one booking check and stores the result in [bookingsClosed].
 */
internal suspend fun checkBookingsState(bookingsClosed: MutableState<Boolean?>) {
    // The caller's state object is passed through as is, so the check writes straight into it.
    checkBookings(bookingsClosed)
}
