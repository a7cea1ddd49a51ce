// Stand-in for the backend's booking endpoints, used by tests and the
// start; not part of the app.
package si.brarovel.stub

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Bookings in the app's `Booking` shape (client embedded as `ClientRef`). */
internal val StubServer.bookings get() = table<JsonObject>("bookings")

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.objOrNull(key: String): JsonObject? = this[key] as? JsonObject

/** The booking's event day (stored as midnight UTC). */
private fun JsonObject.eventDay(): LocalDate = parseDay(str("eventDate")!!)

/** Archived as the app shows it: archived by hand, past, or cancelled. */
private fun StubServer.isArchived(b: JsonObject): Boolean =
    b["archivedAt"].let { it != null && it != JsonNull } || b.eventDay() < LocalDate.now(clock) ||
        b.str("status") == "ODPOVEDANO"

/** A client as the booking's `client` field. */
private fun StubClient.ref(): JsonObject = obj("id" to id, "name" to name, "email" to email, "phone" to phone)

internal fun StubServer.bookingsRoutes() {
    val bookings = bookings
    val inquiries = table<JsonObject>("inquiries")
    val forms = table<JsonObject>("forms")
    val payouts = table<JsonObject>("payouts")
    val sends = table<MutableList<JsonObject>>("formSends")

    onReset {
        val today = LocalDate.now(clock)
        val c2 = StubClient("c2", "Podjetje Sonček d.o.o.", "info@soncek.si", "01 555 1234", createdAt = now())
        val c3 = StubClient("c3", "Petra Zupan", "petra@example.si", "040 444 555", createdAt = now())
        listOf(c2, c3).forEach { clients[it.id] = it }
        val c1 = clients.getValue(StubServer.CUSTOMER_CLIENT_ID)
        fun booking(id: String, client: StubClient, type: String, day: LocalDate, status: String, vararg more: Pair<String, Any?>) =
            obj(
                "id" to id, "eventDate" to day, "eventType" to type, "status" to status, "client" to client.ref(),
                "venue" to "Grad Otočec", "startTime" to "17:00", "priceCents" to 250000, "depositCents" to 20000,
                "paymentStatus" to "ARA_PLACANA", "note" to null, "archivedAt" to null,
            ).with(*more).also { bookings[id] = it }
        booking("b1", c1, "POROKA", today.plusDays(60), "POTRJENO", "venueAddress" to "Grajska cesta 1, Otočec", "note" to "Prvi ples ob 21.00")
        booking("b2", c2, "POSLOVNA_ZABAVA", today.plusDays(120), "POTRJENO", "venue" to "Hotel Union", "priceCents" to 180000)
        booking("b3", c2, "ROJSTNI_DAN", today.minusDays(40), "IZVEDENO", "venue" to "Vila Podvin", "priceCents" to 90000)
        booking(
            "b4", c3, "OBLETNICA", today.plusDays(30), "ODPOVEDANO", "paymentStatus" to "STORNIRANO",
            "cancellation" to obj(
                "id" to "x1", "createdAt" to now().minus(Duration.ofDays(2)), "reason" to "ZELJA_STRANKE",
                "note" to null, "refundCents" to 20000, "refundStatus" to "NEUSPESNO",
                "refundError" to "Banka je zavrnila vračilo", "refundedAt" to null, "cancelledBy" to obj("name" to "Ana Kovač"),
            ),
        )
        // The event questionnaire of b1, sent to the couple and answered.
        forms["fr1"] = obj(
            "id" to "fr1", "accessToken" to "tok-b1", "status" to "ODDANO", "submittedAt" to now().minus(Duration.ofDays(3)),
            "answers" to obj("f1" to listOf("Maja", "Horvat"), "f2" to listOf("Jure", "Kos"), "f3" to "Sladica ob polnoči", "f4" to 120),
            "form" to obj(
                "id" to "t1", "slug" to "podatki-dogodka-poroka", "title" to "Podatki dogodka",
                "fields" to listOf(
                    obj("id" to "f1", "type" to "fullname", "label" to "Nevesta"),
                    obj("id" to "f2", "type" to "fullname", "label" to "Ženin"),
                    obj("id" to "f3", "type" to "textarea", "label" to "Posebne želje"),
                    obj("id" to "f4", "type" to "number", "label" to "Število gostov"),
                ),
            ),
            "booking" to obj("id" to "b1", "eventDate" to today.plusDays(60), "eventType" to "POROKA", "venue" to "Grad Otočec"),
        )
        // A paid reservation waiting for approval; Luka has already approved it.
        inquiries["i1"] = obj(
            "id" to "i1", "name" to "Nina in Rok", "email" to "nina@example.si", "phone" to "041 777 888",
            "eventType" to "POROKA", "eventDate" to today.plusDays(200), "venue" to "Grad Otočec",
            "status" to "NOVO", "reference" to "R-2041", "depositPaidAt" to now().minus(Duration.ofHours(5)),
            "createdAt" to now().minus(Duration.ofDays(1)), "approvals" to obj(StubServer.STAFF_ID to now().minus(Duration.ofHours(1))),
        )
    }

    fun own(call: Call, b: JsonObject): Boolean {
        val u = call.user
        return u.role.isTeam || (u.clientId != null && b.objOrNull("client")?.str("id") == u.clientId)
    }

    fun find(call: Call): JsonObject = bookings[call.param("id")]?.takeIf { own(call, it) } ?: notFound()

    /** The booking with its crew fees, as GET /bookings/{id} answers it. */
    fun detail(b: JsonObject): JsonObject = b.with(
        "payouts" to payouts.values.filter { it.objOrNull("booking")?.str("id") == b.str("id") }.map {
            val u = it.getValue("user").jsonObject
            obj("id" to it["id"], "userId" to u["id"], "amountCents" to it["amountCents"], "paidCents" to it["paidCents"], "user" to obj("name" to u["name"]))
        },
    )

    get("/bookings") {
        val u = user
        val from = queryDay("from")
        val to = queryDay("to")
        val archive = query["arhiv"]
        bookings.values
            .filter { u.role.isTeam || (u.clientId != null && it.objOrNull("client")?.str("id") == u.clientId) }
            .filter { b -> from == null || b.eventDay() >= from }
            .filter { b -> to == null || b.eventDay() <= to }
            .filter { b -> archive == null || isArchived(b) == (archive == "1") }
            .sortedBy { it.eventDay() }
            .let { if (archive == "1") it.reversed() else it }
    }

    get("/bookings/{id}") { detail(find(this)) }

    post("/bookings") {
        requireTeam()
        val name = stringOrNull("name")?.trim().orEmpty()
        if (name.length < 2) badRequest("Vnesite naziv dogodka")
        val day = day("eventDate")
        val type = stringOrNull("eventType") ?: "DRUGO"
        val price = intOrNull("priceCents")
        if (price != null && price < 0) badRequest("Cena ne more biti negativna")
        val client = StubClient(server.newId("c"), name, createdAt = server.now()).also { server.clients[it.id] = it }
        val id = server.newId("b")
        val b = obj(
            "id" to id, "eventDate" to day, "eventType" to type, "status" to "POTRJENO", "client" to client.ref(),
            "venue" to stringOrNull("venue")?.trim()?.ifEmpty { null }, "priceCents" to price,
            "paymentStatus" to if (boolOrNull("depositPaid") == true) "ARA_PLACANA" else "NEPLACANO", "archivedAt" to null,
        )
        bookings[id] = b
        status = 201
        b
    }

    patch("/bookings/{id}") {
        requireAdmin()
        val b = find(this)
        val changes = body.filterKeys {
            it in setOf("eventType", "eventDate", "priceCents", "depositCents", "venue", "venueAddress", "startTime", "endTime", "guestCount", "note")
        }
        if (has("eventDate")) parseDay(string("eventDate"))
        if ((intOrNull("priceCents") ?: 0) < 0 || (intOrNull("depositCents") ?: 0) < 0) badRequest("Znesek ne more biti negativen")
        val day = dayOrNull("eventDate")
        JsonObject(b + changes).with(*listOfNotNull(day?.let { "eventDate" to it }).toTypedArray())
            .also { bookings[it.str("id")!!] = it }
    }

    patch("/bookings/{id}/archive") {
        requireAdmin()
        val b = find(this)
        b.with("archivedAt" to if (bool("archived")) server.now() else null).also { bookings[it.str("id")!!] = it }
    }

    delete("/bookings/{id}") {
        requireAdmin()
        val b = find(this)
        if (!server.isArchived(b)) conflict("Izbrišeš lahko le arhiviran dogodek")
        bookings.remove(b.str("id"))
        payouts.values.removeAll { it.objOrNull("booking")?.str("id") == b.str("id") }
        Unit
    }

    // A cancellation's refund: retry the failed one, or record one made by bank transfer.
    post("/cancellations/{id}/{action}") {
        requireAdmin()
        val b = bookings.values.firstOrNull { it.objOrNull("cancellation")?.str("id") == param("id") } ?: notFound()
        val c = b.getValue("cancellation").jsonObject
        val state = c.str("refundStatus")
        when (param("action")) {
            "vracilo-znova" -> if (state != "NEUSPESNO") conflict("Vračilo ni v stanju za ponovni poskus")
            "rocno-vrnjeno" -> if (state != "NEUSPESNO" && state != "ROCNO") conflict("Vračilo je že urejeno")
            else -> notFound()
        }
        val done = c.with("refundStatus" to "VRNJENO", "refundError" to null, "refundedAt" to server.now())
        bookings[b.str("id")!!] = b.with("cancellation" to done)
        Unit
    }

    // ---- Reservations waiting for the team's approval (paid inquiries) ----

    fun approvers(): List<StubUser> = users.values.filter { it.role.isTeam && it.isActive }

    fun approvals(i: JsonObject): Map<String, String> =
        i.objOrNull("approvals")?.mapValues { it.value.jsonPrimitive.content }.orEmpty()

    fun waiting(i: JsonObject) = i.str("depositPaidAt") != null && i.str("status") !in setOf("POTRJENO", "ZAVRNJENO", "ARHIVIRANO")

    get("/inquiries/nove") {
        val me = requireTeam()
        inquiries.values.filter(::waiting).sortedBy { it.str("depositPaidAt") }.map { i ->
            val done = approvals(i)
            obj(
                "id" to i["id"], "name" to i["name"], "eventType" to i["eventType"], "eventDate" to i["eventDate"],
                "reference" to i["reference"],
                "approvalDueAt" to (i.str("approvalDueAt") ?: iso(Instant.parse(i.str("depositPaidAt")!!).plus(Duration.ofHours(48)))),
                "booking" to i["booking"],
                "approvers" to approvers().map { obj("id" to it.id, "name" to it.name, "approvedAt" to done[it.id]) },
                "mine" to if (me.id in done) "POTRJENO" else "CAKA",
            )
        }
    }

    // Approval by every approver confirms the reservation: it becomes a (confirmed) booking.
    post("/inquiries/{id}/potrdi") {
        val me = requireTeam()
        val i = inquiries[param("id")]?.takeIf(::waiting) ?: conflict("Rezervacija ni več v potrjevanju")
        val done = approvals(i) + (me.id to iso(server.now()))
        var next = i.with("approvals" to done)
        if (approvers().all { it.id in done }) {
            val linked = i.objOrNull("booking")?.str("id")?.let { bookings[it] }
            val b = linked?.with("status" to "POTRJENO") ?: run {
                val mail = i.str("email")?.lowercase()
                val client = i.str("clientId")?.let { clients[it] }
                    ?: clients.values.firstOrNull { mail != null && it.email?.lowercase() == mail }
                    ?: StubClient(server.newId("c"), i.str("name")!!, mail, i.str("phone"), createdAt = server.now()).also { clients[it.id] = it }
                obj(
                    "id" to server.newId("b"), "eventDate" to i["eventDate"], "eventType" to i["eventType"], "status" to "POTRJENO",
                    "client" to client.ref(), "venue" to i["venue"], "guestCount" to i["guestCount"], "depositCents" to (i["depositCents"] ?: DEPOSIT_CENTS),
                    "paymentStatus" to "ARA_PLACANA", "inquiryId" to i["id"], "archivedAt" to null,
                )
            }
            bookings[b.str("id")!!] = b
            next = next.with("status" to "POTRJENO", "booking" to obj("id" to b.str("id")))
        }
        inquiries[i.str("id")!!] = next
        Unit
    }

    // Rejection refunds the deposit in full and archives the booking, if there is one.
    post("/inquiries/{id}/zavrni") {
        requireTeam()
        val i = inquiries[param("id")]?.takeIf(::waiting) ?: conflict("Rezervacija ni več v potrjevanju")
        inquiries[i.str("id")!!] = i.with("status" to "ZAVRNJENO")
        i.objOrNull("booking")?.str("id")?.let { bookings[it] }?.let { b ->
            bookings[b.str("id")!!] = b.with(
                "status" to "ODPOVEDANO", "archivedAt" to server.now(), "paymentStatus" to "STORNIRANO",
                "cancellation" to obj(
                    "id" to server.newId("x"), "createdAt" to server.now(), "reason" to "DRUGO", "note" to "Rezervacija zavrnjena",
                    "refundCents" to (b["depositCents"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull(),
                    "refundStatus" to "VRNJENO", "refundedAt" to server.now(),
                ),
            )
        }
        Unit
    }

    // ---- Crew fees per booking ----

    post("/payouts") {
        requireAdmin()
        val b = bookings[string("bookingId")] ?: notFound("Dogodek ne obstaja")
        val member = server.users[string("userId")]?.takeIf { it.role.isTeam } ?: notFound("Član ne obstaja")
        val amount = int("amountCents")
        if (amount <= 0) badRequest("Znesek mora biti večji od 0")
        val id = server.newId("p")
        payouts[id] = obj(
            "id" to id, "date" to day("date"), "amountCents" to amount, "paidCents" to 0, "note" to stringOrNull("note"),
            "user" to obj("id" to member.id, "name" to member.name),
            "booking" to obj(
                "id" to b["id"], "eventDate" to b["eventDate"], "eventType" to b["eventType"], "venue" to b["venue"],
                "client" to obj("name" to b.objOrNull("client")?.str("name").orEmpty()),
            ),
        )
        status = 201
        payouts.getValue(id)
    }

    delete("/payouts/{id}") {
        requireAdmin()
        payouts.remove(param("id")) ?: notFound()
        Unit
    }

    // ---- The event questionnaire: responses and link sends ----

    get("/forms/responses") {
        requireTeam()
        forms.values.toList()
    }

    get("/forms/responses/{id}/poslano") {
        requireTeam()
        forms[param("id")] ?: notFound()
        sends[param("id")].orEmpty().toList()
    }

    post("/forms/responses/{id}/poslji") {
        val me = requireTeam()
        forms[param("id")] ?: notFound()
        val emails = strings("emails")
        if (emails.isEmpty()) badRequest("Vnesite vsaj en e-naslov")
        emails.firstOrNull { !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(it) }?.let { badRequest("Neveljaven e-naslov: $it") }
        val log = sends.getOrPut(param("id")) { mutableListOf() }
        emails.forEach { log += obj("to" to it, "at" to server.now(), "status" to "POSLANO", "by" to me.name) }
        Unit
    }

    // ---- A client with its bookings, inquiries and accounts ----

    get("/clients/{id}") {
        requireTeam()
        val c = clients[param("id")] ?: notFound()
        obj(
            "id" to c.id, "name" to c.name, "phone" to c.phone, "email" to c.email, "address" to c.address, "note" to c.note,
            "createdAt" to c.createdAt,
            "bookings" to bookings.values.filter { it.objOrNull("client")?.str("id") == c.id }.sortedBy { it.eventDay() },
            "inquiries" to inquiries.values.filter { i ->
                i.str("clientId") == c.id || (c.email != null && i.str("email")?.lowercase() == c.email?.lowercase())
            }.map { JsonObject(it - "approvals") },
            "users" to users.values.filter { it.clientId == c.id }.map { obj("id" to it.id, "name" to it.name, "email" to it.email) },
        )
    }
}
