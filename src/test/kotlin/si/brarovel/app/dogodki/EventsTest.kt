/*
 * Robolectric UI tests of the events screens. Each test drives the Compose UI through its visible
 * Slovenian texts and then checks the stub server's in-memory tables. A test signs in a role,
 * starts MainActivity (sometimes with a deep-link intent) and acts through helpers that wait for a
 * node and scroll to it. Saves land asynchronously, so results are polled with waitFor. Server
 * tables are read and changed only inside synchronized(server.lock), and the assertions rely on
 * what the stub seeds on reset: bookings b1–b4, inquiry i1 and questionnaire fr1.
 */
package si.brarovel.app.dogodki

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import si.brarovel.app.AppTest
import si.brarovel.app.MainActivity
import si.brarovel.stub.bookings
import si.brarovel.stub.with

class EventsTest : AppTest() {

    /**
     * Waits for the text, scrolls to it when it sits in a scrollable container, then clicks. Where
     * several nodes match, the first is used.
     */
    private fun tap(text: String, substring: Boolean = false) =
        await(text, substring).scrolled().performClick()

    /** The last node with [text]: a dialog's button over the screen's. */
    private fun tapLast(text: String) {
        await(text)
        // Index size - 1 picks the last node in semantics order. The await just before makes sure
        // the list is not empty when the index is taken.
        compose.onAllNodes(hasText(text), useUnmergedTree = true).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    /**
     * performScrollTo fails on a node that has no scrollable ancestor; runCatching swallows that,
     * so such nodes are clicked where they are.
     */
    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    /** The text field now holding [text]. */
    private fun field(text: String): SemanticsNodeInteraction {
        // Matches editable fields only, so a label showing the same text is not picked. The call
        // waits up to 10 seconds and then takes the first match.
        val matcher = hasSetTextAction() and hasText(text)
        waitFor { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher, useUnmergedTree = true)[0].scrolled()
    }

    private fun booking(id: String): JsonObject? = synchronized(server.lock) { server.bookings[id] }

    /**
     * A JsonNull value is itself a JsonPrimitive, so this gives the string "null" rather than
     * Kotlin null. A missing key or an object value gives null.
     */
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.content

    /**
     * compose.waitUntil throws a ComposeTimeoutException once 10 seconds pass without the
     * condition holding, and that fails the test.
     */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(10_000) { what() }

    /**
     * The row can also be a tab label; cancellationMarkedRefundedByHand passes "Arhiv".
     */
    private fun openAsAdmin(row: String) {
        signedIn(ADMIN)
        start()
        tap(row)
    }

    @Test fun eventsListShowsCurrentAndArchiveWithYearStats() {
        signedIn(ADMIN)
        start()
        await("Maja Horvat")
        await("Podjetje Sonček d.o.o.")
        await("Izvedeno", substring = true)
        await("Zasluženo", substring = true)
        // Petra Zupan's b4 is seeded as ODPOVEDANO, which the stub counts as archived. It must
        // therefore appear only after switching to Arhiv.
        assertTrue("Petra Zupan" !in texts())
        tap("Arhiv")
        await("Petra Zupan")
        assertTrue("Maja Horvat" !in texts())
    }

    @Test fun staffSeeStatusInsteadOfMoney() {
        signedIn(STAFF)
        start()
        await("Maja Horvat")
        await("Potrjeno")
        assertTrue(texts().none { it.startsWith("Zasluženo") })
    }

    @Test fun newBookingChecksTheFormThenOpensTheBooking() {
        signedIn(STAFF)
        start()
        tap("Nov dogodek")
        tap("Shrani dogodek")
        await("Vpišite naziv dogodka.")
        // The test relies on the form's field order: index 0 takes the title and index 2 the
        // price, since "abc" there triggers the price error.
        val fields = compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true)
        fields[0].performTextReplacement("Poroka Kaja in Luka")
        fields[2].performTextReplacement("abc")
        tap("Shrani dogodek")
        await("Cena mora biti znesek v evrih, npr. 900.")
        field("abc").performTextReplacement("900")
        tap("Shrani dogodek")
        await("Poroka Kaja in Luka")
        await("Ara še ni plačana.")
        // The stub names the new client after the booking title, which is why the booking is found
        // through its client's name.
        val created = synchronized(server.lock) { server.bookings.values.single { it["client"]!!.jsonObject.str("name") == "Poroka Kaja in Luka" } }
        // Entering 900 euros is expected to reach the server as 90000 cents. NEPLACANO follows
        // because the form sent no depositPaid true.
        assertEquals("90000", created.str("priceCents"))
        assertEquals("NEPLACANO", created.str("paymentStatus"))
    }

    @Test fun bookingDetailForTheTeam() {
        openAsAdmin("Maja Horvat")
        await("Poroka · Maja in Jure")
        await("stranka@brarovel.si")
        await("Prvi ples ob 21.00")
        await("Račun stranke: stranka@brarovel.si")
        await("Oddano")
        tap("Poglej odgovore")
        await("Sladica ob polnoči")
    }

    @Test fun adminEditsTheEventDetailsInline() {
        val forms = server.table<JsonObject>("forms")
        // fr1 is seeded as ODDANO with a submission time. It is turned into a draft with no
        // submittedAt before the screen loads it.
        synchronized(server.lock) { forms["fr1"] = forms.getValue("fr1").with("status" to "OSNUTEK", "submittedAt" to null) }
        openAsAdmin("Maja Horvat")
        field("Sladica ob polnoči").performTextReplacement("Torta ob polnoči")
        // Answer f3 of fr1 holds the special wishes. The edit counts as saved only once the
        // server-side answer equals the new text.
        waitFor { synchronized(server.lock) { forms.getValue("fr1").getValue("answers").jsonObject["f3"] } == JsonPrimitive("Torta ob polnoči") }
        tap("Poglej odgovore")
        waitFor { "Poglej odgovore" !in texts() }
        await("Torta ob polnoči")
        assertFalse("Sladica ob polnoči" in texts())
    }

    @Test fun editedReservationIsSavedAfterASecond() {
        openAsAdmin("Maja Horvat")
        field("2500").performTextReplacement("2700")
        // The comma decimal 300,50 is expected to be stored as 30050 cents, and 2700 as 270000.
        field("200").performTextReplacement("300,50")
        tap("Poroka")
        tap("Rojstni dan")
        // The fields are saved a second after each edit, not necessarily in one call.
        waitFor { booking("b1")!!.let { it.str("priceCents") == "270000" && it.str("depositCents") == "30050" && it.str("eventType") == "ROJSTNI_DAN" } }
    }

    @Test fun archiveUnarchiveAndDeleteAnArchivedBooking() {
        signedIn(ADMIN)
        start()
        tap("Podjetje Sonček d.o.o.")
        tap("V arhiv")
        waitFor { (booking("b2")!!["archivedAt"] as? JsonPrimitive)?.isString == true }
        tap("Arhiv")
        await("Petra Zupan")
        // The archive, newest first: b2 (archived by hand), b4, b3 (past).
        compose.onAllNodes(hasText("Podjetje Sonček d.o.o."), useUnmergedTree = true)[0].scrolled().performClick()
        tap("Vrni iz arhiva")
        await("V arhiv")
        // toString gives "null" both for JsonNull and for an absent key, because the lookup
        // returns a nullable JsonElement.
        assertEquals("null", booking("b2")!!["archivedAt"].toString())
        compose.onAllNodes(hasContentDescription("Nazaj"), useUnmergedTree = true)[0].performClick()
        // b2 is back in the current list, so the only archived Sonček row left is the past booking
        // b3. b3 is the one deleted, which the stub allows only for archived bookings.
        tap("Podjetje Sonček d.o.o.")
        tap("Dokončno izbriši")
        await("Dokončno izbrišem dogodek? Tega ni mogoče razveljaviti.")
        tapLast("Dokončno izbriši")
        waitFor { booking("b3") == null }
        await("Petra Zupan")
    }

    @Test fun cancellationRefundRetryAndManual() {
        signedIn(ADMIN)
        start()
        tap("Arhiv")
        tap("Petra Zupan")
        // b4's cancellation is seeded with refundStatus NEUSPESNO. The stub accepts a retry only
        // from that state and then sets it to VRNJENO.
        await("Vračilo ni uspelo")
        tap("Poskusi vračilo znova")
        await("Vrnjeno")
        assertEquals("VRNJENO", booking("b4")!!["cancellation"]!!.jsonObject.str("refundStatus"))
    }

    @Test fun cancellationMarkedRefundedByHand() {
        openAsAdmin("Arhiv")
        tap("Petra Zupan")
        tap("Vrnjeno ročno")
        await("Vrnjeno")
        assertEquals("VRNJENO", booking("b4")!!["cancellation"]!!.jsonObject.str("refundStatus"))
    }

    @Test fun crewFeeAddedAndDeleted() {
        openAsAdmin("Maja Horvat")
        tap("Dodaj člana…")
        tap("Luka Novak")
        // The fee amount field starts empty, so it is found by its empty text. 150 euros must
        // arrive as 15000 cents.
        field("").performTextReplacement("150")
        tap("Dodaj")
        waitFor { payouts().size == 1 }
        assertEquals("15000", payouts().single().str("amountCents"))
        val delete = hasContentDescription("Izbriši honorar za Luka Novak")
        waitFor { compose.onAllNodes(delete, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(delete, useUnmergedTree = true)[0].scrolled().performClick()
        tap("Potrdi")
        waitFor { payouts().isEmpty() }
    }

    /**
     * Copies the values while holding the lock, so callers get a snapshot instead of a live view.
     */
    private fun payouts() = synchronized(server.lock) { server.table<JsonObject>("payouts").values.toList() }

    @Test fun questionnaireLinkCopySendAndHistory() {
        openAsAdmin("Maja Horvat")
        tap("Kopiraj povezavo")
        await("Povezava kopirana")
        compose.onAllNodes(hasContentDescription("Deli povezavo"), useUnmergedTree = true)[0].scrolled().performClick()
        // The share button starts a chooser. Robolectric records it, and the wrapped share intent
        // sits in its EXTRA_INTENT.
        val shared = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        val inner = shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // tok-b1 is the accessToken seeded on fr1, so the link must end in the questionnaire path
        // with that token.
        assertTrue(inner.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/vprasalnik/tok-b1"))
        field("stranka@brarovel.si").performTextReplacement("maja@example.si, napaka")
        tap("Pošlji")
        await("Neveljaven e-naslov: napaka")
        // The second input uses ";" as a separator and mixed case. The stub stores addresses
        // exactly as received, so the lowercase addresses expected below must be produced by the
        // app before sending.
        field("maja@example.si, napaka").performTextReplacement("maja@example.si; Jure@Example.si")
        tap("Pošlji")
        await("Poslano na maja@example.si, jure@example.si.")
        await("Poslano na jure@example.si", substring = true)
    }

    @Test fun reservationApprovedFromTheBannerBecomesABooking() {
        signedIn(ADMIN)
        start()
        await("Rezervacija čaka potrditev: Nina in Rok")
        // i1 is seeded as already approved by the staff user. This admin approval is expected to
        // complete the set of approvers, so the stub turns i1 into a confirmed booking with
        // inquiryId i1.
        tap("Potrdi")
        await("Nina in Rok")
        waitFor { synchronized(server.lock) { server.table<JsonObject>("inquiries")["i1"]!!.str("status") == "POTRJENO" } }
        waitFor { texts().none { it.startsWith("Rezervacija čaka potrditev") } }
        assertTrue(synchronized(server.lock) { server.bookings.values.any { it.str("inquiryId") == "i1" } })
    }

    @Test fun reservationRejectedFromTheLinkPrompt() {
        signedIn(STAFF)
        synchronized(server.lock) {
            val i1 = server.table<JsonObject>("inquiries")["i1"]!!
            // Removing the seeded approvals means the staff user has not yet approved i1.
            // Otherwise the link would lead to the already-approved message checked in the last
            // test.
            server.table<JsonObject>("inquiries")["i1"] = JsonObject(i1 - "approvals")
        }
        // The odlocitev=zavrni parameter makes the app ask for the rejection right away, and
        // tapLast hits the dialog's Zavrni button.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setData(Uri.parse("brarovel://rezervacija?id=i1&odlocitev=zavrni"))
        start(intent)
        await("Zavrneš rezervacijo?")
        tapLast("Zavrni")
        await("Rezervacija zavrnjena — stranki vračamo denar.")
        // i1 has no linked booking, so the stub only changes the inquiry's status and archives no
        // booking.
        assertEquals("ZAVRNJENO", synchronized(server.lock) { server.table<JsonObject>("inquiries")["i1"]!!.str("status") })
    }

    @Test fun promptForAReservationAlreadyApprovedExplains() {
        signedIn(STAFF)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setData(Uri.parse("brarovel://rezervacija?id=i1"))
        start(intent)
        // With i1's seeded approval by the staff user still in place, a link without a decision
        // only explains that it was already approved.
        await("To rezervacijo si že potrdil.")
    }
}
