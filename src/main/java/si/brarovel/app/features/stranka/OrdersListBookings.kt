/*
 * Fetches bookings with a GET to /bookings and decodes the body as a JSON list; any exception
 * thrown along the way yields null.
 */
package si.brarovel.app.features.stranka

import kotlinx.serialization.decodeFromString
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.Booking

/** Strankine rezervacije; ob napaki null. */
suspend fun loadBookings(): List<Booking>? = runCatching {
    Api.request("/bookings", "GET", null).decodeToString().let {
        // A blank body becomes an empty list, not null.
        if (it.isBlank()) Api.json.decodeFromString<List<Booking>>("[]")
        else Api.json.decodeFromString<List<Booking>>(it)
    }
}.getOrNull()
