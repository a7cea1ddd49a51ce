package si.brarovel.app.features.koledar

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.BlockedDate
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.CalendarEntry

// Turns a raw response body into T: Unit needs no body, a blank body becomes an
// empty JSON object (or is decoded from "{}" for any other type).
private inline fun <reified T> decodeBody(api: Api, body: ByteArray, deserializer: DeserializationStrategy<T>): T {
    if (T::class == Unit::class) {
        @Suppress("UNCHECKED_CAST")
        return Unit as T
    }
    val text = body.decodeToString()
    if (text.isNotBlank()) {
        return api.json.decodeFromString(deserializer, text)
    }
    // Only JSON element types get an empty object directly; every other type must be decodable
    // from "{}".
    return if (T::class != JsonElement::class && T::class != JsonObject::class) {
        api.json.decodeFromString(deserializer, "{}")
    } else {
        @Suppress("UNCHECKED_CAST")
        JsonObject(emptyMap()) as T
    }
}

// Loads calendar entries, bookings and blocked dates for the visible grid of the month.
// Entry failures are reported as an error; bookings and blocked dates fall back to empty lists.
private suspend fun load(
    entries: MutableState<List<CalendarEntry>>,
    error: MutableState<String?>,
    bookings: MutableState<List<Booking>>,
    blocked: MutableState<List<BlockedDate>>,
    loadedKey: MutableState<String?>,
    cursor: MonthCursor
) {
    val grid = cursor.grid
    // The first and last grid cells bound the request range, so the grid is expected to be in date
    // order.
    val from = grid.first()
    val to = grid.last()

    try {
        val api = Api
        val body = api.request("/calendar-entries?from=$from&to=$to", "GET", null)
        entries.value = decodeBody(api, body, ListSerializer(CalendarEntry.serializer()))
        error.value = null
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than turned into an error message, so a cancelled load
        // stops here.
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage
        // Cleared so entries from the previously shown month are not kept next to the error.
        entries.value = emptyList()
    }

    val bookingsResult = runCatching {
        val api = Api
        val body = api.request("/bookings?from=$from&to=$to", "GET", null)
        decodeBody(api, body, ListSerializer(Booking.serializer()))
    }
    bookings.value = bookingsResult.getOrNull() ?: emptyList()

    val blockedResult = runCatching {
        val api = Api
        val body = api.request("/availability/blocked?from=$from&to=$to", "GET", null)
        decodeBody(api, body, ListSerializer(BlockedDate.serializer()))
    }
    blocked.value = blockedResult.getOrNull() ?: emptyList()

    // Set last, after all three lists are assigned, and even when entries failed, so it names the
    // month whose results are now present.
    loadedKey.value = cursor.key
}

private fun reload(reloadTick: MutableIntState) {
    // Every call yields a new value, so observers of the tick see a change even when nothing else
    // changed.
    reloadTick.intValue = reloadTick.intValue + 1
}

// Moves the visible month by delta months and resets the drag offset.
private fun shift(
    forward: MutableState<Boolean>,
    month: MutableState<MonthCursor>,
    dragOffset: MutableFloatState,
    delta: Int
) {
    // A delta of zero counts as backward.
    forward.value = delta > 0
    month.value = month.value.shifted(delta)
    dragOffset.floatValue = 0f
}

// Jumps straight to the given month; nothing happens if it is already shown.
private fun jump(
    month: MutableState<MonthCursor>,
    forward: MutableState<Boolean>,
    dragOffset: MutableFloatState,
    target: MonthCursor
) {
    // Returning early leaves the direction and drag offset untouched.
    if (target == month.value) return
    forward.value = target > month.value
    month.value = target
    dragOffset.floatValue = 0f
}
