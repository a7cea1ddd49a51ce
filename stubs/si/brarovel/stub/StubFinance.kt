// Stand-in for the backend's finance endpoints, used by tests and the start;
// not part of the app.
package si.brarovel.stub

import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.ref(key: String): JsonObject? = this[key] as? JsonObject

/**
 * Payouts live in the "payouts" table, each with `userId` (or `user.id`), `bookingId` (or
 * `booking.id`), `date`, `amountCents`, `paidCents` and `note`; the answers add the member's name
 * and the booking as the app's `Payout` reads them.
 */
internal fun StubServer.financeRoutes() {
    val bookings = table<JsonObject>("bookings")
    val payouts = table<JsonObject>("payouts")
    val invoices = table<JsonObject>("invoices")

    fun userIdOf(p: JsonObject) = p.str("userId") ?: p.ref("user")?.str("id")
    fun bookingIdOf(p: JsonObject) = p.str("bookingId") ?: p.ref("booking")?.str("id")
    fun paid(p: JsonObject) = p.int("paidCents") ?: 0

    fun payoutJson(p: JsonObject): JsonObject {
        val userId = userIdOf(p)
        val booking = bookingIdOf(p)?.let { bookings[it] }
        return p.with(
            "paidCents" to paid(p),
            "user" to obj("id" to userId, "name" to (users[userId]?.name ?: p.ref("user")?.str("name") ?: "")),
            "booking" to booking?.let {
                obj(
                    "id" to it["id"], "eventDate" to it["eventDate"], "eventType" to it["eventType"], "venue" to it["venue"],
                    "client" to obj("name" to (it.ref("client")?.str("name") ?: "")),
                )
            },
        )
    }

    get("/payouts") {
        requireTeam()
        payouts.values
            .filter { p -> query["userId"].let { it == null || userIdOf(p) == it } }
            .filter { p -> query["bookingId"].let { it == null || bookingIdOf(p) == it } }
            .sortedByDescending { it.str("date") }
            .map(::payoutJson)
    }

    patch("/payouts/{id}/settle") {
        requireTeam()
        val p = payouts[param("id")] ?: notFound("Honorar ne obstaja")
        payouts[param("id")] = p.with("paidCents" to p.int("amountCents"))
        payoutJson(payouts[param("id")]!!)
    }

    get("/payouts/summary") {
        requireTeam()
        val members = payouts.values.groupBy { userIdOf(it) }.map { (userId, list) ->
            val earned = list.sumOf { it.int("amountCents") ?: 0 }
            val paidSum = list.sumOf { paid(it) }
            obj(
                "userId" to userId, "name" to (server.users[userId]?.name ?: ""),
                "isActive" to (server.users[userId]?.isActive ?: false), "entryCount" to list.size,
                "earnedCents" to earned, "paidCents" to paidSum,
                "dueCents" to list.sumOf { maxOf(0, (it.int("amountCents") ?: 0) - paid(it)) },
            )
        }.sortedBy { it.str("name") }
        obj(
            "members" to members,
            "totals" to obj(
                "earnedCents" to members.sumOf { it.int("earnedCents")!! },
                "paidCents" to members.sumOf { it.int("paidCents")!! },
                "dueCents" to members.sumOf { it.int("dueCents")!! },
            ),
        )
    }

    // Fees written on finished bookings (their `payouts` list) that the ledger doesn't hold yet.
    post("/payouts/recalculate") {
        requireTeam()
        var created = 0
        bookings.values.filter { it.str("status") == "IZVEDENO" }.forEach { b ->
            (b["payouts"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.forEach { bp ->
                val id = bp.str("id") ?: return@forEach
                if (id in payouts) return@forEach
                payouts[id] = obj(
                    "id" to id, "userId" to (bp.str("userId") ?: bp.ref("user")?.str("id")), "bookingId" to b["id"],
                    "date" to b["eventDate"], "amountCents" to bp.int("amountCents"), "paidCents" to (bp.int("paidCents") ?: 0),
                    "note" to "",
                )
                created++
            }
        }
        obj("created" to created)
    }

    // Settles the member's whole debt.
    post("/payouts/clear") {
        requireTeam()
        val userId = string("userId")
        val owed = payouts.values.filter { userIdOf(it) == userId && paid(it) < (it.int("amountCents") ?: 0) }
        owed.forEach { payouts[it.str("id")!!] = it.with("paidCents" to it.int("amountCents")) }
        obj("settled" to owed.size)
    }

    // Revenue from the bookings' prices: earned (this year, done or past), expected (from today on).
    get("/reports/revenue") {
        requireTeam()
        val today = LocalDate.now(server.clock.withZone(ZoneOffset.UTC))
        val live = bookings.values.filter { it.str("status") != "ODPOVEDANO" }
        fun day(b: JsonObject) = b.str("eventDate")?.let(::parseDay)
        val earned = live.filter { b -> day(b)?.year == today.year && (b.str("status") == "IZVEDENO" || day(b)!!.isBefore(today)) }
        val expected = live.filter { b -> day(b)?.isBefore(today) == false && b.str("status") != "IZVEDENO" }
        val expectedThisYear = expected.filter { day(it)?.year == today.year }
        fun sum(list: List<JsonObject>) = list.sumOf { it.int("priceCents") ?: 0 }
        obj(
            "year" to today.year,
            "earnedThisYearCents" to sum(earned), "earnedThisYearCount" to earned.size,
            "expectedThisYearCents" to sum(expectedThisYear), "expectedThisYearCount" to expectedThisYear.size,
            "expectedTotalCents" to sum(expected), "expectedTotalCount" to expected.size,
            "depositsPaidCents" to expected.filter { it.str("paymentStatus") in setOf("ARA_PLACANA", "PLACANO") }
                .sumOf { it.int("depositCents") ?: 0 },
        )
    }

    // Every issued invoice, newest first (the PDF is GET /invoices/{id}/pdf, in the orders area).
    get("/invoices") {
        requireTeam()
        invoices.values.sortedByDescending { it.str("issuedAt") }
    }
}
