/*
 * These tests drive the customer's "Moji dogodki" screen against the stub server. Tests that need
 * records call seed first; it empties the inquiries, bookings and forms tables and fills them with
 * this customer's requests, bookings and questionnaire, plus another client's request and invoice.
 * openOrders signs in as CUSTOMER and opens the tab, and the test then waits for texts, clicks,
 * and checks the screen or the stub tables. openedUrl catches browser handoffs from Robolectric's
 * queue of started activities, and resume takes the activity through STARTED and back to RESUMED
 * so the screen loads its data again.
 */
package si.brarovel.app.stranka

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import si.brarovel.app.AppTest
import si.brarovel.app.MainActivity
import si.brarovel.app.core.ui.SL
import si.brarovel.stub.issueInvoice
import si.brarovel.stub.newEventForm
import si.brarovel.stub.obj
import si.brarovel.stub.payCheckout
import si.brarovel.stub.with

class OrdersTest : AppTest() {
    /**
     * These are getters, so each access asks server.table again instead of keeping the table from
     * when the test object was made.
     */
    private val inquiries get() = server.table<JsonObject>("inquiries")
    private val bookings get() = server.table<JsonObject>("bookings")
    private val forms get() = server.table<JsonObject>("forms")
    /**
     * Event days are set relative to today in UTC, so the seeded events stay in the future
     * whenever the test runs; year builds the expected references such as "$year-001".
     */
    private val today = LocalDate.now(ZoneOffset.UTC)
    private val year = today.year

    /**
     * The default owner is the signed-in customer (CUSTOMER, clientId c1, userId u3), with no
     * depositPaidAt, so the request counts as unpaid. extra comes after the defaults in the same
     * obj call, which is how o2 and o3 set their status and owner.
     */
    private fun inquiry(id: String, day: LocalDate, vararg extra: Pair<String, Any?>) {
        inquiries[id] = obj(
            "id" to id, "name" to "Maja Horvat", "email" to CUSTOMER, "phone" to "041 333 333", "eventType" to "POROKA",
            "eventDate" to day, "status" to "NOVO", "depositCents" to 20_000, "createdAt" to Instant.now(),
            "clientId" to "c1", "userId" to "u3", *extra,
        )
    }

    /**
     * The booking is stored and also returned, so seed can pass b1 to newEventForm.
     */
    private fun booking(id: String, day: LocalDate, type: String, vararg extra: Pair<String, Any?>): JsonObject = obj(
        "id" to id, "eventDate" to day, "eventType" to type, "status" to "POTRJENO", "venue" to "Grad Rajhenburg",
        "client" to obj("id" to "c1", "name" to "Maja Horvat"), *extra,
    ).also { bookings[id] = it }

    /**
     * Only this test's records (the other areas seed their own): an unpaid request, a paid one with
     * its booking and questionnaire, a booking made by hand, an invoice; another client's request
     * and invoice.
     */
    private fun seed(): JsonObject {
        // The stub's own reset data includes bookings for client c1 (b1 to b4) and the
        // questionnaire fr1. Without this clear, they would also appear on this customer's list.
        listOf(inquiries, bookings, forms).forEach { it.clear() }
        // o1 is unpaid, so it drives "Čaka na vas", "Plačaj aro" and the "Paket Zlati · date"
        // line.
        inquiry("o1", today.plusDays(90), "services" to listOf("Paket Zlati"))
        // o2 is paid and linked both ways to ob1 (booking.id here, inquiryId on ob1). It shows as
        // "Naročilo $year-001", and ob1 must not get a second row.
        inquiry("o2", today.plusDays(60), "status" to "POTRJENO", "depositPaidAt" to Instant.now(), "reference" to "$year-001",
            "booking" to obj("id" to "ob1"))
        // o3 belongs to client c9 with another e-mail. Neither it nor the c9 invoice may show.
        inquiry("o3", today.plusDays(70), "email" to "drugi@example.si", "clientId" to "c9", "userId" to "u9", "services" to listOf("Tuji paket"))
        // venue "Vila Podvin" replaces the default "Grad Rajhenburg"; anOrderOpensItsBookingDetail
        // looks for it.
        val b1 = booking("ob1", today.plusDays(60), "POROKA", "inquiryId" to "o2", "venue" to "Vila Podvin")
        // ob2 has no inquiry, so it is listed as a booking on its own ("Rojstni dan").
        booking("ob2", today.plusDays(120), "ROJSTNI_DAN")
        // The paid c1 invoice is expected as "Ara $year-0001" (four digits, unlike the three of
        // request references).
        server.issueInvoice("c1", "ARA", "Maja Horvat", 20_000, paid = true)
        server.issueInvoice("c9", "ARA", "Tuja stranka", 20_000)
        // The returned form supplies the id and accessToken that the questionnaire tests check.
        return server.newEventForm(b1)
    }

    /**
     * The scenario is returned so that tests can pass it to resume later.
     */
    private fun openOrders(): ActivityScenario<MainActivity> {
        signedIn(CUSTOMER)
        return start().also { await("Moji dogodki").performClick() }
    }

    /** The user comes back to the app (from the browser). */
    private fun resume(scenario: ActivityScenario<MainActivity>) {
        // Lets pending clicks and recomposition settle before the lifecycle moves. Going from
        // RESUMED down to STARTED pauses the activity, and going back to RESUMED resumes it again.
        compose.waitForIdle()
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /** The address last opened in the browser, once the app has opened one. */
    private fun openedUrl(): String {
        var url: String? = null
        // Each poll drains the queue of started activities; generateSequence stops at the first
        // null. The last ACTION_VIEW intent's data wins. Intents read in an earlier poll are gone
        // from the queue, but url keeps what was found.
        compose.waitUntil(10_000) {
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .filter { it.action == Intent.ACTION_VIEW }.forEach { url = it.dataString }
            url != null
        }
        return url!!
    }

    /**
     * Checks this customer's list: open requests, the paid order and its reference, the booking
     * made by hand and the paid invoice.
     */
    @Test fun myEventsListsWhatIsMine() {
        seed()
        openOrders()
        await("Čaka na vas")
        await("Paket Zlati · ${SL.longDate(today.plusDays(90))}")
        await("Plačaj aro")
        await("Izpolni podatke dogodka")
        // substring because the order row carries more text than the reference.
        await("Naročilo $year-001", substring = true)
        await("Rojstni dan")
        await("Ara $year-0001")
        // Only this customer's records: another client's request and invoice stay out.
        assertFalse(texts().any { it.contains("Tuji paket") || it.contains("Tuja stranka") })
        // The paid request's booking is not repeated as a booking row.
        assertTrue(texts().none { it == SL.date(today.plusDays(60)) })
    }

    /**
     * The o2 order leads to booking ob1, so its detail shows ob1's venue, "Vila Podvin".
     */
    @Test fun anOrderOpensItsBookingDetail() {
        seed()
        openOrders()
        await("Naročilo $year-001", substring = true).performScrollTo().performClick()
        await("Vila Podvin", substring = true)
    }

    @Test fun aGuestIsAskedToSignIn() {
        // No signedIn call, so the app runs as a guest and the list shows its empty message.
        start()
        await("Moji dogodki").performClick()
        await("Naročil še ne obstaja.")
        await("Prijava za obstoječe stranke").performClick()
        // The account tab takes over.
        compose.waitUntil(10_000) { texts().none { it == "Naročil še ne obstaja." } }
    }

    @Test fun payingAnOpenDepositOpensCheckoutAndReloadsOnReturn() {
        seed()
        val scenario = openOrders()
        await("Plačaj aro").performScrollTo().performClick()
        // Only the prefix is checked, since the rest of the checkout address comes from the stub.
        assertTrue(openedUrl().startsWith("${server.webUrl}/placilo/"))
        // Paid at the billing service; back in the app the request moves to the paid ones.
        server.payCheckout()
        resume(scenario)
        // After payment, o1 has no "Plačaj aro" any more. The test expects it to get the next
        // reference, $year-002, after o2's $year-001.
        compose.waitUntil(10_000) { texts().none { it == "Plačaj aro" } }
        await("Naročilo $year-002", substring = true)
    }

    @Test fun anInvoicePdfOpens() {
        seed()
        openOrders()
        // Opens the c1 invoice seeded in seed.
        await("Ara $year-0001").performScrollTo().performClick()
        await("Račun $year-0001")
        // Rendering starts Robolectric's PDF classes for the first time: slow on a busy machine.
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Prenesi")).fetchSemanticsNodes().isNotEmpty() }
        // The assertion holds only if await fails, which means the error text did not appear
        // within 3 seconds.
        assertFalse(runCatching { await("Dokumenta ni bilo mogoče odpreti.", timeout = 3_000) }.isSuccess)
    }

    @Test fun theQuestionnaireEditsEveryFieldTypeAndSavesItself() {
        val form = seed()
        // An active LOKACIJA vendor is what the venue field suggests after "Gra" is typed below.
        server.table<JsonObject>("vendors")["v1"] = obj("id" to "v1", "name" to "Grad Otočec", "category" to "LOKACIJA", "isActive" to true)
        openOrders()
        await("Izpolni podatke dogodka").performScrollTo().performClick()
        await("Nevesta *")
        // A lambda, so the text fields are found again before each input; the tree changes as
        // suggestions and choices appear. Per the saved answers, indexes 0–1 are f1, 2–3 f2, 4–5
        // f3, 6 f4, 7 f7 and 8 f12.
        val inputs = { compose.onAllNodes(hasSetTextAction()) }
        inputs()[0].performScrollTo().performTextInput("Maja")
        inputs()[1].performScrollTo().performTextInput("Horvat")
        // Only the first part of f3 is filled, so it is saved as ["Maja in Jure",""].
        inputs()[4].performScrollTo().performTextInput("Maja in Jure")
        inputs()[6].performScrollTo().performTextInput("Gra")
        await("Grad Otočec").performScrollTo().performClick()
        inputs()[7].performScrollTo().performTextInput("120")
        inputs()[8].performScrollTo().performTextInput("Brez glutena")
        await("Tango").performScrollTo().performClick()
        await("Pop").performScrollTo().performClick()
        await("Rock").performScrollTo().performClick()
        // Yes/no starts at "Da", so the photobooth background choice shows.
        await("Zlati konfeti").performScrollTo().performClick()
        await("Izberite uro").performScrollTo().performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(18, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        await("Izberite dan").performScrollTo().performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, 4, 9); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        await("Dodaj na spletni strani").performScrollTo().performClick()
        // toString of a JSON string keeps its quotes, hence trim('"').
        assertEquals("${server.webUrl}/vprasalnik/${form["accessToken"].toString().trim('"')}", openedUrl())

        val id = form["id"].toString().trim('"')
        // The form saves without a save button. The wait ends once the last two edits (time and
        // date) reach the stub table, so the other answers are checked after that.
        compose.waitUntil(10_000) { forms.getValue(id)["answers"].toString().let { "18:30" in it && "$year-05-09" in it } }
        val saved = forms.getValue(id)["answers"].toString()
        listOf(
            "\"f1\":[\"Maja\",\"Horvat\"]", "\"f3\":[\"Maja in Jure\",\"\"]", "\"f4\":\"Grad Otočec\"", "\"f5\":\"18:30\"",
            "\"f6\":\"$year-05-09\"", "\"f7\":\"120\"", "\"f8\":\"Tango\"", "\"f9\":[\"Pop\",\"Rock\"]", "\"f10\":\"Da\"",
            "\"f11\":\"Zlati konfeti\"", "\"f12\":\"Brez glutena\"",
        ).forEach { assertTrue("$it in $saved", saved.contains(it)) }
        // Indexes 2–3 (f2, the groom) were never typed into, so no f2 key is saved.
        assertFalse(saved.contains("\"f2\""))

        // Opened again, the answers are there.
        compose.onNodeWithContentDescription("Zapri").performClick()
        await("Izpolni podatke dogodka").performScrollTo().performClick()
        await("Horvat")
        await("Grad Otočec")
        await("18:30")
    }

    @Test fun aSubmittedQuestionnaireIsLocked() {
        val form = seed()
        val scenario = openOrders()
        await("Izpolni podatke dogodka").performScrollTo().performClick()
        await("Dodaj na spletni strani").performScrollTo().performClick()
        // Submitted on the web page; back in the app the form reloads locked.
        val id = form["id"].toString().trim('"')
        // Stands in for a submission on the web page by writing status ODDANO and answers directly
        // to the table. f7 = 2.5 is expected on screen as "2,5", with a decimal comma.
        forms[id] = forms.getValue(id).with("status" to "ODDANO", "answers" to obj("f4" to "Grad Otočec", "f7" to 2.5))
        resume(scenario)
        await("Podatki so zaklenjeni. Za spremembe se obrnite na ekipo.")
        await("Grad Otočec")
        await("2,5")
        // A locked form shows its answers as text only, so no node accepts text input.
        assertTrue(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
    }
}
