// Stand-in for the backend's customer orders and form endpoints, used
// by tests and the start; not part of the app.
package si.brarovel.stub

import java.time.Year
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.ref(key: String): JsonObject? = this[key] as? JsonObject

/** The fields of the event questionnaire ("podatki-dogodka"), one of each type the app shows. */
val EVENT_FORM_FIELDS: List<JsonObject> = listOf(
    obj("id" to "s1", "type" to "section", "label" to "Mladoporočenca", "color" to "modra"),
    obj("id" to "f1", "type" to "fullname", "label" to "Nevesta", "required" to true),
    obj("id" to "f2", "type" to "fullname", "label" to "Ženin", "required" to true),
    obj("id" to "f3", "type" to "doublename", "label" to "Kako vaju kličejo prijatelji"),
    obj("id" to "s2", "type" to "section", "label" to "Dogodek"),
    obj("id" to "f4", "type" to "venue", "label" to "Lokacija"),
    obj("id" to "f5", "type" to "time", "label" to "Začetek"),
    obj("id" to "f6", "type" to "date", "label" to "Datum vaje"),
    obj("id" to "f7", "type" to "number", "label" to "Število gostov"),
    obj("id" to "f8", "type" to "select", "label" to "Prvi ples", "options" to listOf("Valček", "Tango", "Brez")),
    obj("id" to "f9", "type" to "checkbox", "label" to "Glasba", "options" to listOf("Pop", "Narodna", "Rock")),
    obj("id" to "f10", "type" to "yesno", "label" to "Photobooth"),
    obj("id" to "f11", "type" to "photobooth", "label" to "Ozadje", "showWhen" to obj("field" to "f10", "equals" to "Da")),
    obj("id" to "d1", "type" to "divider"),
    obj("id" to "f12", "type" to "textarea", "label" to "Želje in opombe", "help" to "Vse, kar moramo vedeti."),
    obj("id" to "f13", "type" to "slike", "label" to "Slike za projekcijo"),
)

/**
 * Makes the event questionnaire of [booking] (a record of the "bookings" table) and returns it;
 * other areas may call it when a booking is made.
 */
fun StubServer.newEventForm(booking: JsonObject): JsonObject {
    val form = obj(
        "id" to newId("fr"),
        "accessToken" to randomToken(12),
        "status" to "OSNUTEK",
        "answers" to obj(),
        "form" to obj(
            "id" to "t1", "slug" to "podatki-dogodka", "title" to "Podatki dogodka",
            "description" to "Izpolnite, kar že veste; spremembe se shranijo same.", "fields" to EVENT_FORM_FIELDS,
        ),
        "booking" to obj(
            "id" to booking["id"], "eventDate" to booking["eventDate"], "eventType" to booking["eventType"], "venue" to booking["venue"],
        ),
    )
    table<JsonObject>("forms")[form.str("id")!!] = form
    return form
}

/**
 * Issues an invoice of [kind] (ARA, KONCNI, STORNO) to the client [clientId]; numbered per year.
 * Unpaid (IZDAN) unless [paid]. Other areas may call it (e.g. when a deposit is paid).
 */
fun StubServer.issueInvoice(clientId: String?, kind: String, buyerName: String, totalCents: Int, paid: Boolean = false): JsonObject {
    val invoices = table<JsonObject>("invoices")
    val now = now()
    val year = Year.now(clock.withZone(ZoneOffset.UTC)).value
    val invoice = obj(
        "id" to newId("r"),
        "number" to "$year-%04d".format(invoices.size + 1),
        "kind" to kind,
        "status" to if (paid) "PLACAN" else "IZDAN",
        "issuedAt" to now,
        "dueAt" to now.plusSeconds(8 * 86_400L),
        "paidAt" to if (paid) now else null,
        "buyerName" to buyerName,
        "totalCents" to totalCents,
        "clientId" to clientId,
    )
    invoices[invoice.str("id")!!] = invoice
    return invoice
}

/** A one-page PDF of [invoice]. */
fun invoicePdf(invoice: JsonObject): ByteArray {
    val kind = mapOf("ARA" to "Račun za aro", "KONCNI" to "Končni račun", "STORNO" to "Storno računa")[invoice.str("kind")] ?: "Račun"
    val cents = (invoice["totalCents"] as? JsonPrimitive)?.intOrNull ?: 0
    val lines = listOf(
        "$kind ${invoice.str("number")}",
        "Kupec: ${invoice.str("buyerName")}",
        "Izdan: ${invoice.str("issuedAt")?.take(10)}",
        "Znesek: %d,%02d EUR".format(cents / 100, cents % 100),
    )
    return simplePdf(lines)
}

internal fun StubServer.ordersRoutes() {
    val inquiries = table<JsonObject>("inquiries")
    val bookings = table<JsonObject>("bookings")
    val forms = table<JsonObject>("forms")
    val invoices = table<JsonObject>("invoices")

    // A customer's own records: by client, by account or, for a guest's inquiry, by e-mail.
    fun StubUser.owns(record: JsonObject): Boolean =
        (clientId != null && (record.str("clientId") ?: record.ref("client")?.str("id")) == clientId) ||
            record.str("userId") == id || record.str("email")?.trim()?.lowercase() == email

    fun bookingOf(inquiry: JsonObject): JsonObject? =
        inquiry.ref("booking")?.str("id")?.let { bookings[it] }
            ?: bookings.values.firstOrNull { it.str("inquiryId") == inquiry.str("id") }

    fun formsOf(bookingId: String?) = forms.values.filter { it.ref("booking")?.str("id") == bookingId }

    fun formByToken(token: String) = forms.values.firstOrNull { it.str("accessToken") == token } ?: notFound("Obrazec ne obstaja")

    get("/inquiries/mine") {
        val me = user
        inquiries.values.filter { me.owns(it) }.sortedByDescending { it.str("createdAt") }.map { inquiry ->
            val booking = bookingOf(inquiry) ?: return@map inquiry
            val responses = formsOf(booking.str("id")).map {
                obj("id" to it["id"], "status" to it["status"], "form" to obj("title" to it.ref("form")?.get("title")))
            }
            inquiry.with("booking" to obj("id" to booking["id"], "status" to booking["status"], "formResponses" to responses))
        }
    }

    get("/forms/mine") {
        val me = user
        forms.values.filter { form ->
            me.owns(form) || form.ref("booking")?.str("id")?.let { bookings[it] }?.let { me.owns(it) } == true
        }
    }

    // The questionnaire's link is its key, so no sign-in is needed (the web page uses it too).
    get("/forms/fill/{token}") { formByToken(param("token")) }

    patch("/forms/fill/{token}") {
        val form = formByToken(param("token"))
        if (form.str("status") == "ODDANO") conflict("Podatki so zaklenjeni. Za spremembe se obrnite na ekipo.")
        val answers = body["answers"] as? JsonObject ?: form.ref("answers") ?: obj()
        val status = stringOrNull("status") ?: "OSNUTEK"
        if (status != "OSNUTEK" && status != "ODDANO") badRequest("Neveljaven status: $status")
        val updated = form.with(
            "answers" to answers, "status" to status,
            "submittedAt" to if (status == "ODDANO") server.now() else null,
        )
        forms[form.str("id")!!] = updated
        updated
    }

    get("/invoices/moji") {
        val me = user
        invoices.values.filter { me.owns(it) }.sortedByDescending { it.str("issuedAt") }
    }

    // The invoice as a PDF, for the team and for the customer it was issued to.
    raw("GET", "/api/invoices/{id}/pdf") {
        val me = user
        val invoice = invoices[param("id")] ?: notFound("Račun ne obstaja")
        if (!me.role.isTeam && !me.owns(invoice)) forbidden()
        Reply(200, "application/pdf", invoicePdf(invoice))
    }
}
