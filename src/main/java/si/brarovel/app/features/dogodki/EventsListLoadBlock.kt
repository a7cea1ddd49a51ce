package si.brarovel.app.features.dogodki

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.PackageItem

/**
 * Coroutine body that reloads the events list state.
 */
internal fun eventsListLoadBlock(
    bannerRefresh: MutableIntState,
    archive: androidx.compose.runtime.MutableState<Boolean>,
    bookings: androidx.compose.runtime.MutableState<List<Booking>?>,
    error: androidx.compose.runtime.MutableState<String?>,
    all: androidx.compose.runtime.MutableState<List<Booking>?>,
    packages: androidx.compose.runtime.MutableState<List<PackageItem>>
): suspend CoroutineScope.() -> Unit = {
    eventsListLoad(
        bannerRefresh,
        archive,
        bookings,
        error,
        all,
        packages
    )
}
