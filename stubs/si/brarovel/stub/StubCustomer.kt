// Stand-in for the backend's customer-side endpoints and the website's
// pictures, used by tests and the start; not part of the app.
package si.brarovel.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.time.LocalDate
import java.time.ZoneOffset
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Deposit of a reservation in cents (the app shows 200 € when none is sent). */
const val DEPOSIT_CENTS = 20_000

/** A deposit checkout opened at the billing service; only a test's own call marks it paid. */
class DepositCheckout(val sessionId: String, val inquiryId: String) {
    var paid = false
}

/** Packages as the app's `PackageItem` reads them (shared: "packages"). */
val StubServer.packages: MutableMap<String, JsonObject> get() = table("packages")

/** Inquiries in the shape of the app's `Inquiry` plus `clientId`, `depositCents` and the contact extras (shared: "inquiries"). */
val StubServer.inquiries: MutableMap<String, JsonObject> get() = table("inquiries")

val StubServer.checkouts: MutableMap<String, DepositCheckout> get() = table("depositCheckouts")

/** The public settings (`PublicSettings`); a test may switch bookings off here. */
var StubServer.publicSettings: JsonObject
    get() = table<JsonObject>("settings")["public"]!!
    set(value) { table<JsonObject>("settings")["public"] = value }

/**
 * The billing stand-in's "paid" signal, for tests only: marks the checkout [sessionId] (default: the
 * last one opened) paid and records the deposit on its inquiry. Returns the session id.
 */
fun StubServer.payCheckout(sessionId: String? = null): String = synchronized(lock) {
    val checkout = (sessionId?.let { checkouts[it] } ?: checkouts.values.lastOrNull()) ?: error("No checkout opened")
    checkout.paid = true
    val inquiry = inquiries.getValue(checkout.inquiryId)
    if (inquiry.str("depositPaidAt") == null) {
        val year = now().atZone(ZoneOffset.UTC).year
        val n = inquiries.values.count { it.str("reference") != null } + 1
        inquiries[checkout.inquiryId] = inquiry.with(
            "depositPaidAt" to now(),
            "reference" to "$year-${n.toString().padStart(3, '0')}",
        )
    }
    checkout.sessionId
}

/** A package with the price and season that hold today, as GET /packages answers it. */
fun StubServer.packageJson(pkg: JsonObject): JsonObject {
    val season = seasonOn(pkg, LocalDate.now(clock))
    return pkg.with(
        "currentPriceCents" to season?.get("priceCents"),
        "currentSeason" to season?.let {
            obj("name" to it.str("name"), "range" to "${it.int("startDay")}. ${it.int("startMonth")}.–${it.int("endDay")}. ${it.int("endMonth")}.")
        },
    )
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(key: String): Int = this[key]!!.jsonPrimitive.intOrNull!!

/** The season of [pkg] covering [day] (month/day ranges, may wrap over New Year). */
private fun seasonOn(pkg: JsonObject, day: LocalDate): JsonObject? {
    val key = day.monthValue * 100 + day.dayOfMonth
    return (pkg["seasons"] as? JsonArray)?.map { it.jsonObject }?.firstOrNull {
        val start = it.int("startMonth") * 100 + it.int("startDay")
        val end = it.int("endMonth") * 100 + it.int("endDay")
        if (start <= end) key in start..end else key >= start || key <= end
    }
}

/** What each day of [from]..[to] holds: bookings, paid reservations and blocked days; free days are left out. */
private fun StubServer.availability(from: LocalDate, to: LocalDate): Map<String, String> {
    val rank = listOf("ZADRZANO", "OPCIJA", "ZASEDENO")
    val out = sortedMapOf<String, String>()
    fun mark(day: LocalDate?, what: String) {
        if (day == null || day < from || day > to) return
        val k = day.toString()
        if (rank.indexOf(what) > (out[k]?.let(rank::indexOf) ?: -1)) out[k] = what
    }
    table<JsonObject>("blockedDates").values.forEach { mark(it.str("date")?.let(::parseDay), "ZADRZANO") }
    table<JsonObject>("bookings").values.forEach {
        val what = when (it.str("status")) {
            "OPCIJA" -> "OPCIJA"
            "POTRJENO", "IZVEDENO" -> "ZASEDENO"
            else -> null
        }
        if (what != null) mark(it.str("eventDate")?.let(::parseDay), what)
    }
    inquiries.values.filter { it.str("depositPaidAt") != null && it.str("status") !in setOf("ZAVRNJENO", "ARHIVIRANO") }
        .forEach { mark(it.str("eventDate")?.let(::parseDay), "ZASEDENO") }
    return out
}

/** A small company register: VAT id without the country prefix → name, address. */
private val REGISTER = mapOf(
    "12345678" to ("Vzorčno podjetje d.o.o." to "Dunajska cesta 1, 1000 Ljubljana"),
    "87654321" to ("Primer trgovina d.d." to "Glavni trg 2, 2000 Maribor"),
)

/** A one-page PDF with [lines] of text (Helvetica, WinAnsi; letters outside it are simplified). */
fun simplePdf(lines: List<String>): ByteArray {
    val text = lines.mapIndexed { i, line ->
        val safe = line.replace("č", "c").replace("Č", "C").replace("ć", "c").replace("Ć", "C").replace("đ", "d")
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        "BT /F1 ${if (i == 0) 20 else 12} Tf 56 ${780 - i * 24} Td ($safe) Tj ET"
    }.joinToString("\n")
    val cp = charset("windows-1252")
    val content = text.toByteArray(cp)
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        null,
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    )
    val out = java.io.ByteArrayOutputStream()
    fun w(s: String) = out.write(s.toByteArray(cp))
    w("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o ->
        val at = out.size()
        w("${i + 1} 0 obj\n")
        if (o != null) w(o) else {
            w("<< /Length ${content.size} >>\nstream\n"); out.write(content); w("\nendstream")
        }
        w("\nendobj\n")
        at
    }
    val xref = out.size()
    w("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { w("${it.toString().padStart(10, '0')} 00000 n \n") }
    w("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toByteArray()
}

internal fun StubServer.customerRoutes() {
    val packages = packages
    val inquiries = inquiries
    val checkouts = checkouts
    val offerDownloads = table<Int>("offerDownloads")

    onReset {
        val wedding = listOf(
            obj("name" to "Glavna sezona", "startMonth" to 5, "startDay" to 1, "endMonth" to 9, "endDay" to 30, "priceCents" to 250_000),
            obj("name" to "Izven sezone", "startMonth" to 10, "startDay" to 1, "endMonth" to 4, "endDay" to 30, "priceCents" to 190_000),
        )
        val party = listOf(
            obj("name" to "Poletje", "startMonth" to 6, "startDay" to 1, "endMonth" to 8, "endDay" to 31, "priceCents" to 140_000),
            obj("name" to "Ostalo leto", "startMonth" to 9, "startDay" to 1, "endMonth" to 5, "endDay" to 31, "priceCents" to 120_000),
        )
        listOf(
            obj("id" to "p1", "name" to "Poročni paket", "eventType" to "POROKA", "isActive" to true, "seasons" to wedding,
                "includes" to listOf("DJ in animator", "Ozvočenje in osvetlitev", "Photobooth ogledalo")),
            obj("id" to "p2", "name" to "Poslovna zabava", "eventType" to "POSLOVNA_ZABAVA", "isActive" to true, "seasons" to party,
                "includes" to listOf("DJ", "Ozvočenje", "Povezovanje programa")),
            obj("id" to "p3", "name" to "Praznovanje", "eventType" to "ROJSTNI_DAN", "isActive" to true, "seasons" to party,
                "includes" to listOf("DJ in animator", "Photobooth")),
            obj("id" to "p4", "name" to "Stari paket", "eventType" to "DRUGO", "isActive" to false, "seasons" to party,
                "includes" to emptyList<String>()),
        ).forEach { packages[it.str("id")!!] = it }
        publicSettings = obj(
            "businessName" to "Zabavni Val", "email" to "info@zabavni-val.example",
            "phone" to "040 000 000", "bookingsEnabled" to true,
        )
    }

    get("/packages") { packages.values.filter { it["isActive"] == JsonPrimitive(true) }.map { packageJson(it) } }

    get("/settings/public") { publicSettings }

    get("/availability/calendar") {
        val from = queryDay("from") ?: badRequest("Manjka podatek: from")
        val to = queryDay("to") ?: badRequest("Manjka podatek: to")
        availability(from, to)
    }

    // The offer of a package for a day (datum), made from the package's own data. Each download
    // counts for the overview (offerDownloads, by package id); a preview for a thumbnail doesn't.
    fun offer(call: Call): Reply {
        val pkg = packages[call.param("id")]?.takeIf { it["isActive"] == JsonPrimitive(true) } ?: notFound("Ponudba ne obstaja")
        if (call.query["predogled"] != "1") offerDownloads.merge(call.param("id"), 1, Int::plus)
        val day = call.query["datum"]?.let(::parseDay)
        val season = seasonOn(pkg, day ?: LocalDate.now(clock))
        val price = season?.let { "${it.int("priceCents") / 100} EUR (${it.str("name")})" } ?: "po dogovoru"
        val lines = listOf("Ponudba: ${pkg.str("name")}") +
            listOfNotNull(day?.let { "Datum: ${it.dayOfMonth}. ${it.monthValue}. ${it.year}" }) +
            "Cena: $price" + "Vključeno:" +
            pkg["includes"]!!.jsonArray.map { "- ${it.jsonPrimitive.content}" } +
            "Rezervacija: ${DEPOSIT_CENTS / 100} EUR"
        return Reply(200, "application/pdf", simplePdf(lines))
    }
    raw("GET", "/api/packages/{id}/ponudba.pdf") { offer(this) }
    raw("GET", "/ponudba/{id}") { offer(this) }

    // The website's pictures, which the project does not have: a placeholder for each address,
    // one solid colour whose hue and lightness are taken from its path, so that the pictures tell apart.
    fun picture(call: Call): Reply {
        val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        val hash = call.path.hashCode()
        image.createGraphics().apply {
            color = Color.getHSBColor((hash and 0xFFFF) / 65536f, 0.55f, 0.45f + (hash ushr 16 and 3) * 0.17f)
            fillRect(0, 0, image.width, image.height)
            dispose()
        }
        val out = java.io.ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Reply(200, "image/png", out.toByteArray())
    }
    raw("GET", "/slike/{folder}/{file}") { picture(this) }
    raw("GET", "/slike/{folder}/{name}/{file}") { picture(this) }

    get("/companies/{vatId}") {
        val vat = param("vatId").uppercase().filter { it.isLetterOrDigit() }.removePrefix("SI")
        val (name, address) = REGISTER[vat] ?: notFound("Podjetja s to davčno številko ni v registru")
        obj("vatId" to "SI$vat", "name" to name, "address" to address)
    }

    post("/inquiries") {
        val name = string("name").trim()
        val email = string("email").trim().lowercase()
        if (name.length < 2) badRequest("Vpišite ime in priimek")
        if (!email.contains("@")) badRequest("Vpišite veljaven e-naslov")
        val day = day("eventDate")
        val eventType = stringOrNull("eventType") ?: "DRUGO"
        val me = userOrNull
        // The inquiry belongs to the signed-in customer's client, else to the client with this
        // e-mail, else to a new client.
        val clientId = me?.clientId
            ?: server.clients.values.firstOrNull { it.email?.lowercase() == email }?.id
            ?: StubClient(server.newId("c"), stringOrNull("contactName")?.ifBlank { null } ?: name, email,
                stringOrNull("phone"), address = stringOrNull("companyAddress")?.ifBlank { null }, createdAt = server.now())
                .also { server.clients[it.id] = it }.id
        val id = server.newId("i")
        inquiries[id] = obj(
            "id" to id, "name" to name, "contactName" to stringOrNull("contactName")?.ifBlank { null },
            "email" to email, "phone" to string("phone").trim(), "eventType" to eventType, "eventDate" to day,
            "venue" to stringOrNull("venue"), "guestCount" to null, "services" to strings("services"),
            "message" to stringOrNull("message"), "status" to "NOVO", "internalNote" to null, "reference" to null,
            "depositCents" to DEPOSIT_CENTS, "depositPaidAt" to null, "booking" to null, "createdAt" to server.now(),
            "vatId" to stringOrNull("vatId"), "companyAddress" to stringOrNull("companyAddress"),
            "partnerName" to stringOrNull("partnerName"), "partnerEmail" to stringOrNull("partnerEmail"),
            "partnerPhone" to stringOrNull("partnerPhone"), "clientId" to clientId, "userId" to me?.id,
        )
        server.notifyTeam("rezervacije", "inquiry", "Novo povpraševanje", "$name, ${day.dayOfMonth}. ${day.monthValue}. ${day.year}", "inquiry", id)
        status = 201
        obj("id" to id, "status" to "NOVO")
    }

    post("/payments/deposit") {
        val inquiryId = string("inquiryId")
        val inquiry = inquiries[inquiryId] ?: notFound("Povpraševanje ne obstaja")
        if (inquiry.str("depositPaidAt") != null) conflict("Rezervacija je že plačana")
        val day = inquiry.str("eventDate")?.let(::parseDay)
        if (day != null && availability(day, day).isNotEmpty()) conflict("Termin je medtem že zaseden. Izberite drug dan.")
        val checkout = DepositCheckout(server.randomToken(), inquiryId)
        checkouts[checkout.sessionId] = checkout
        status = 201
        obj("url" to "${server.webUrl}/placilo/${checkout.sessionId}", "sessionId" to checkout.sessionId)
    }

    // The billing service's page; paying there is what a test's payCheckout stands in for.
    raw("GET", "/placilo/{sessionId}") {
        val checkout = checkouts[param("sessionId")] ?: notFound()
        val html = "<html><body><h1>Plačilo rezervacije</h1><p>${DEPOSIT_CENTS / 100} €" +
            (if (checkout.paid) " — plačano" else "") + "</p></body></html>"
        Reply(200, "text/html; charset=utf-8", html.toByteArray())
    }

    get("/payments/reservation/{sessionId}") {
        val checkout = checkouts[param("sessionId")] ?: notFound("Plačilo ne obstaja")
        val inquiry = inquiries.getValue(checkout.inquiryId)
        obj(
            "paid" to checkout.paid, "reference" to inquiry["reference"], "name" to inquiry["name"],
            "email" to inquiry["email"], "eventDate" to inquiry["eventDate"],
            "depositCents" to inquiry["depositCents"], "invoice" to null, "forms" to emptyList<Any>(),
        )
    }

    post("/payments/reservation/{sessionId}/account") {
        val checkout = checkouts[param("sessionId")] ?: notFound("Plačilo ne obstaja")
        if (!checkout.paid) badRequest("Rezervacija še ni plačana")
        val inquiry = inquiries.getValue(checkout.inquiryId)
        val user = server.registerCustomer(
            inquiry.str("contactName") ?: inquiry.str("name")!!, inquiry.str("email")!!,
            inquiry.str("phone"), string("password"),
        )
        inquiries[checkout.inquiryId] = inquiry.with("clientId" to user.clientId, "userId" to user.id)
        status = 201
        server.loginResponse(user)
    }
}
