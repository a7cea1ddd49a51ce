// Stand-in for the backend's team endpoints,
// used by tests and the start; not part of the app.
package si.brarovel.stub

import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

private val INQUIRY_STATUSES = setOf("NOVO", "V_OBDELAVI", "PONUDBA_POSLANA", "POTRJENO", "ZAVRNJENO", "ARHIVIRANO")
private val OPEN_INQUIRY = setOf("NOVO", "V_OBDELAVI", "PONUDBA_POSLANA")
private val VENDOR_CATEGORIES = setOf(
    "LOKACIJA", "FOTOGRAF", "SNEMALEC", "CATERING", "SLASCICARNA", "CVETLICARNA", "DEKORACIJA", "GLASBA", "DRUGO",
)
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.day(key: String): LocalDate? = str(key)?.let { parseDay(it) }
private fun JsonObject.ref(key: String): JsonObject? = this[key] as? JsonObject

/** A team account as the app's `TeamUser` reads it. */
private fun StubUser.teamJson(): JsonObject = obj(
    "id" to id, "email" to email, "name" to name, "phone" to phone, "role" to role,
    "avatarUrl" to avatarUrl, "instagram" to instagram, "isActive" to isActive, "lastLoginAt" to lastLoginAt,
)

internal fun StubServer.teamRoutes() {
    val inquiries = table<JsonObject>("inquiries")
    val bookings = table<JsonObject>("bookings")
    val forms = table<JsonObject>("forms")
    val packages = table<JsonObject>("packages")
    val vendors = table<JsonObject>("vendors")
    val backgrounds = table<JsonObject>("photoboothBackgrounds")
    val offerDownloads = table<Int>("offerDownloads")

    onReset {
        listOf(
            obj("id" to "pb1", "name" to "Zlati konfeti", "imageUrl" to "slike/photobooth/konfeti.jpg", "isActive" to true, "sortOrder" to 1),
            obj("id" to "pb2", "name" to "Cvetlična stena", "imageUrl" to "slike/photobooth/cvetje.jpg", "isActive" to true, "sortOrder" to 2),
            obj("id" to "pb3", "name" to "Neon", "imageUrl" to "slike/photobooth/neon.jpg", "isActive" to false, "sortOrder" to 3),
        ).forEach { backgrounds[it.str("id")!!] = it }
    }

    // An inquiry with its booking link (from the bookings table when the record has none) and the
    // booking's questionnaires.
    fun inquiryJson(inquiry: JsonObject): JsonObject {
        val id = inquiry.str("id")
        val bookingId = inquiry.ref("booking")?.str("id")
            ?: bookings.values.firstOrNull { it.str("inquiryId") == id }?.str("id")
            ?: return inquiry
        val responses = forms.values.filter { it.ref("booking")?.str("id") == bookingId }.map {
            obj("id" to it["id"], "status" to it["status"], "form" to obj("title" to it.ref("form")?.get("title")))
        }
        return inquiry.with("booking" to obj("id" to bookingId, "formResponses" to responses))
    }

    // ---- Inquiries (rezervacije) ----

    get("/inquiries") {
        requireTeam()
        val unpaid = query["nedokoncane"] == "1"
        val items = inquiries.values
            .filter { !unpaid || it.str("depositPaidAt") == null }
            .sortedByDescending { it.str("createdAt") }
            .map(::inquiryJson)
        obj("items" to items, "total" to items.size)
    }

    get("/inquiries/{id}") {
        requireTeam()
        inquiryJson(inquiries[param("id")] ?: notFound("Rezervacija ne obstaja"))
    }

    patch("/inquiries/{id}") {
        requireTeam()
        val id = param("id")
        val inquiry = inquiries[id] ?: notFound("Rezervacija ne obstaja")
        val status = string("status")
        if (status !in INQUIRY_STATUSES) badRequest("Neveljaven status: $status")
        inquiries[id] = inquiry.with("status" to status)
        inquiryJson(inquiries[id]!!)
    }

    // ---- Overview (pregled), computed from the bookings and inquiries ----

    get("/overview") {
        requireTeam()
        val today = LocalDate.now(server.clock.withZone(ZoneOffset.UTC))
        val year = today.year
        val live = bookings.values.filter { it.str("status") != "ODPOVEDANO" }
        val thisYear = live.filter { it.day("eventDate")?.year == year }
        val completed = thisYear.filter { it.str("status") == "IZVEDENO" }
        obj(
            "year" to year,
            "openInquiries" to inquiries.values.count { it.str("status") in OPEN_INQUIRY },
            "upcomingBookings" to live.count { it.day("eventDate")?.isBefore(today) == false && it.str("archivedAt") == null },
            "completedThisYear" to completed.size,
            "bookingsThisYear" to thisYear.size,
            "bookingsNextYear" to live.count { it.day("eventDate")?.year == year + 1 },
            "earnedThisYearCents" to completed.sumOf { it.int("priceCents") ?: 0 },
            "yearRevenueCents" to thisYear.sumOf { it.int("priceCents") ?: 0 },
            "offerDownloads" to offerDownloads.toMap(),
        )
    }

    get("/overview/upcoming") {
        requireTeam()
        val today = LocalDate.now(server.clock.withZone(ZoneOffset.UTC))
        bookings.values
            .filter { it.str("status") != "ODPOVEDANO" && it.str("archivedAt") == null && it.day("eventDate")?.isBefore(today) == false }
            .sortedBy { it.str("eventDate") }
    }

    // ---- Clients (stranke) ----

    get("/clients") {
        requireTeam()
        val search = query["search"]?.trim()?.lowercase().orEmpty()
        val list = clients.values.filter { c ->
            search.isEmpty() || listOfNotNull(c.name, c.email, c.phone).any { it.lowercase().contains(search) }
        }
        val sorted = when (query["sort"]) {
            "name" -> list.sortedBy { it.name.lowercase() }
            else -> list.sortedBy { it.createdAt }
        }.let { if (query["dir"] == "desc") it.reversed() else it }
        val items = sorted.map { c ->
            obj(
                "id" to c.id, "name" to c.name, "email" to c.email, "phone" to c.phone, "createdAt" to c.createdAt,
                "_count" to obj("bookings" to bookings.values.count { it.ref("client")?.str("id") == c.id }),
            )
        }
        obj("items" to items, "total" to sorted.size)
    }

    // ---- Team (tim) ----

    get("/users") {
        requireTeam()
        server.users.values.filter { it.role.isTeam }.map { it.teamJson() }
    }

    patch("/users/{id}/active") {
        requireAdmin()
        val member = server.users[param("id")]?.takeIf { it.role.isTeam } ?: notFound("Član ne obstaja")
        member.isActive = bool("isActive")
        member.teamJson()
    }

    // ---- Vendors (ponudniki) ----

    get("/vendors/all") {
        requireTeam()
        vendors.values.sortedBy { it.str("name")?.lowercase() }
    }

    get("/vendors") {
        vendors.values.filter { it.str("isActive") != "false" }
            .sortedBy { it.str("name")?.lowercase() }
            .map { obj("name" to it["name"], "category" to it["category"]) }
    }

    post("/vendors") {
        requireTeam()
        val name = stringOrNull("name")?.trim().orEmpty()
        if (name.length < 2) badRequest("Ime mora imeti vsaj 2 znaka")
        val category = stringOrNull("category") ?: "LOKACIJA"
        if (category !in VENDOR_CATEGORIES) badRequest("Neveljavna panoga: $category")
        val email = stringOrNull("email")?.trim().orEmpty()
        if (email.isNotEmpty() && !EMAIL.matches(email)) badRequest("Neveljaven e-naslov")
        if (vendors.values.any { it.str("name")?.lowercase() == name.lowercase() }) conflict("Ponudnik s tem imenom že obstaja")
        val text = { key: String -> stringOrNull(key)?.trim()?.ifEmpty { null } }
        val vendor = obj(
            "id" to newId("v"), "name" to name, "category" to category,
            "description" to text("description"), "website" to text("website"), "instagram" to text("instagram"),
            "email" to email.ifEmpty { null }, "phone" to text("phone"), "city" to text("city"), "note" to text("note"),
            "isRecommended" to (boolOrNull("isRecommended") ?: false),
            "notServed" to (category == "LOKACIJA" && boolOrNull("notServed") == true),
            "isActive" to (boolOrNull("isActive") ?: true),
            // Added by the team, so already confirmed.
            "status" to "POTRJEN",
        )
        vendors[vendor.str("id")!!] = vendor
        status = 201
        vendor
    }

    // ---- Packages (ponudba): all of them, inactive too, with today's season price ----

    get("/packages/all") {
        requireAdmin()
        packages.values.map { packageJson(it) }
    }

    // ---- Photobooth backgrounds ----

    get("/photobooth/backgrounds/all") {
        requireAdmin()
        backgrounds.values.toList()
    }

    get("/photobooth/backgrounds") {
        backgrounds.values.filter { it.str("isActive") == "true" }.sortedBy { it.int("sortOrder") }
            .map { obj("id" to it["id"], "name" to it["name"], "imageUrl" to it["imageUrl"]) }
    }
}
