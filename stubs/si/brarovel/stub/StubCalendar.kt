// Stand-in for the backend's calendar endpoints, used by tests and the start; not
// part of the app.
package si.brarovel.stub

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Closed days in the app's `BlockedDate` shape, keyed by "yyyy-MM-dd". GET /availability/calendar
 * (customer area) shows them as taken.
 */
internal val StubServer.blockedDates get() = table<JsonObject>("blockedDates")

private fun JsonObject.day(key: String): LocalDate? = (this[key] as? JsonPrimitive)?.contentOrNull?.let(::parseDay)

internal fun StubServer.calendarRoutes() {
    val entries = table<JsonObject>("calendarEntries")
    val blocked = blockedDates

    onReset {
        val today = LocalDate.now(clock)
        entries["e1"] = obj(
            "id" to "e1", "title" to "Servis opreme", "date" to today.plusDays(3), "endDate" to today.plusDays(5),
            "allDay" to true, "startTime" to null, "endTime" to null, "location" to "Skladišče", "note" to null,
            "color" to "modra", "author" to obj("id" to StubServer.STAFF_ID, "name" to "Luka Novak"),
        )
    }

    /** Whether the span first..last meets the ?from&to range (either end may be missing). */
    fun Call.overlaps(first: LocalDate, last: LocalDate): Boolean {
        val from = queryDay("from")
        val to = queryDay("to")
        return (from == null || last >= from) && (to == null || first <= to)
    }

    /** An entry from the body (CalendarEntryInput); fields the body lacks keep [old]'s values. */
    fun Call.entry(id: String, old: JsonObject?): JsonObject {
        fun text(key: String): String? = if (has(key)) stringOrNull(key) else old?.get(key)?.let { (it as? JsonPrimitive)?.contentOrNull }
        val title = text("title")?.trim().orEmpty()
        if (title.length < 2) badRequest("Naslov mora imeti vsaj 2 znaka")
        val date = dayOrNull("date") ?: old?.day("date") ?: badRequest("Manjka podatek: date")
        // "" means a single day; an end on or before the start is dropped too.
        val end = text("endDate")?.ifBlank { null }?.let(::parseDay)?.takeIf { it > date }
        val allDay = boolOrNull("allDay") ?: (old?.get("allDay") as? JsonPrimitive)?.contentOrNull?.toBoolean() ?: true
        val author = old?.get("author") ?: obj("id" to user.id, "name" to user.name)
        return obj(
            "id" to id, "title" to title, "date" to date, "endDate" to end, "allDay" to allDay,
            "startTime" to if (allDay) null else text("startTime")?.ifBlank { null },
            "endTime" to if (allDay) null else text("endTime")?.ifBlank { null },
            "location" to text("location")?.ifBlank { null }, "note" to text("note")?.ifBlank { null },
            "color" to (text("color") ?: "accent"), "author" to author,
        )
    }

    get("/calendar-entries") {
        requireTeam()
        entries.values.filter { e ->
            val first = e.day("date")!!
            overlaps(first, e.day("endDate") ?: first)
        }.sortedBy { it.day("date") }
    }

    post("/calendar-entries") {
        requireTeam()
        val id = server.newId("e")
        entry(id, null).also { entries[id] = it; status = 201 }
    }

    patch("/calendar-entries/{id}") {
        requireTeam()
        val id = param("id")
        val old = entries[id] ?: notFound()
        entry(id, old).also { entries[id] = it }
    }

    delete("/calendar-entries/{id}") {
        requireTeam()
        entries.remove(param("id")) ?: notFound()
        Unit
    }

    get("/availability/blocked") {
        requireTeam()
        blocked.values.filter { b -> b.day("date")!!.let { overlaps(it, it) } }.sortedBy { it.day("date") }
    }

    post("/availability/blocked") {
        requireAdmin()
        val day = day("date")
        if (day.toString() in blocked) conflict("Dan je že zaprt")
        val b = obj("id" to server.newId("z"), "date" to day, "reason" to stringOrNull("reason")?.trim()?.ifEmpty { null })
        blocked[day.toString()] = b
        status = 201
        b
    }

    delete("/availability/blocked") {
        requireAdmin()
        val day = queryDay("date") ?: badRequest("Manjka podatek: date")
        blocked.remove(day.toString()) ?: notFound("Dan ni zaprt")
        Unit
    }
}
