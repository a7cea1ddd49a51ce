package si.brarovel.app.features.koledar

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.models.BlockedDate
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.CalendarEntry

internal suspend fun refreshCalendar(
    refreshing:  MutableState<Boolean>,
    cursor:      MutableState<MonthCursor>,
    entries:     MutableState<List<CalendarEntry>?>,
    error:       MutableState<String?>,
    bookings:    MutableState<List<Booking>>,
    blocked:     MutableState<List<BlockedDate>>,
    loadedKey:   MutableState<String?>
) {
    // Raised before the load and lowered only after load returns, so the flag spans the
    // whole suspended load.
    refreshing.value = true
    // The cursor's value is read once here, so a later month change does not alter this load.
    load(
        entries     = entries,
        error       = error,
        bookings    = bookings,
        blocked     = blocked,
        loadedKey   = loadedKey,
        cursor      = cursor.value
    )
    refreshing.value = false
}
