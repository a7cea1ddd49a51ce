/*
 * Follows a guest through public booking: calendar, offers, package choice, contact details, the
 * hand-off to payment and the return, with the server's bookings, inquiries, blocked dates and
 * settings shaped per test. Most tests go toOffers, then toContact, then fill and pay, which picks
 * day 15 of next month, and then read the inquiry the server stored and the intent the app
 * started. Payment is played out by taking the started intent, calling server.payCheckout when
 * needed, and moving the activity from STARTED back to RESUMED, as on return from the payment
 * page.
 */
package si.brarovel.app.stranka

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import si.brarovel.app.AppTest
import si.brarovel.app.MainActivity
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.ui.SL
import si.brarovel.stub.inquiries
import si.brarovel.stub.obj
import si.brarovel.stub.payCheckout
import si.brarovel.stub.publicSettings
import si.brarovel.stub.with

class BookingFlowTest : AppTest() {
    /**
     * Computed from today's date when the test instance is created; day 15 of this month is the
     * day toOffers picks.
     */
    private val nextMonth = LocalDate.now().plusMonths(1)

    // The other areas' seeded bookings and reservations could take the days picked here.
    @Before fun freeCalendar() {
        // With both tables empty, every day picked here is free unless a test adds rows itself.
        server.table<JsonObject>("bookings").clear()
        server.inquiries.clear()
    }

    /**
     * The scroll fails outside a scrolling container; runCatching ignores that failure and the
     * click still happens.
     */
    private fun tap(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun tap(text: String) = tap(await(text))

    /**
     * Calendar cells are described as the day number plus its state, e.g. "15., prosto" for a free
     * day 15, "zasedeno" for taken and "ni na voljo" for blocked. The wait requires the whole
     * description to match exactly.
     */
    private fun cell(description: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) {
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(description)))
                .fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onNodeWithContentDescription(description)
    }

    /**
     * Searches the unmerged tree, so text merged into a larger node also counts as present.
     */
    private fun absent(text: String) =
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())

    /** From the start to the offers for day 15 of next month. */
    private fun toOffers(): ActivityScenario<MainActivity> {
        val scenario = start()
        tap("Rezerviraj svoj termin")
        await("Izberite dan vašega dogodka")
        tap(compose.onNodeWithContentDescription("Naslednji mesec"))
        tap(cell("15., prosto"))
        await("Preverite ponudbo")
        return scenario
    }

    /** On to the contact step with the package called [pkg]. */
    private fun toContact(pkg: String): ActivityScenario<MainActivity> {
        val scenario = toOffers()
        tap("Rezerviraj termin")
        await("Vaši podatki")
        tap(await(pkg))
        return scenario
    }

    /** Types [values] into the text fields of the page, in order ("" skips one). */
    private fun fill(vararg values: String) {
        // i is the position among all text fields on the page, which is why "" skips a field
        // instead of shifting the ones after it.
        values.forEachIndexed { i, v ->
            if (v.isNotEmpty()) compose.onAllNodes(hasSetTextAction())[i].apply { runCatching { performScrollTo() } }.performTextInput(v)
        }
    }

    private fun pay() = tap("PLAČAJ REZERVACIJO")

    /** The last page the app opened outside itself. */
    private fun opened(): Intent {
        // Application-level started activities; nextStartedActivity removes the one returned, so
        // each call waits for a new one.
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity
    }

    /** Leaves the app (to the payment page) and comes back. */
    private fun ActivityScenario<MainActivity>.comeBack() {
        // RESUMED to STARTED pauses the activity and RESUMED brings it back, as when the user
        // returns from the browser.
        moveToState(Lifecycle.State.STARTED)
        moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun guestBrowsesHomeAndBooksFromEventPage() {
        start()
        await("Za kakšen dogodek?")
        await("Kaj vse pripeljemo")
        tap("Poroke")
        await("Ljubezen je sreča, ki jo dajemo drug drugemu")
        await("Poročni all inclusive paket zajema:")
        tap("Rezerviraj termin")
        await("Izberite dan vašega dogodka")
        // The event page's package text must be gone, showing that the calendar replaced that page
        // rather than opening on top of it.
        absent("Poročni all inclusive paket zajema:")
    }

    @Test fun calendarShowsTakenDaysThatCannotBePicked() {
        // i9 has a paid deposit, so day 10 is taken; b9 takes day 12; the blocked date makes day
        // 14 unavailable; unpaid i8 leaves day 11 free.
        server.inquiries["i9"] = obj(
            "id" to "i9", "name" to "Ana in Bor", "email" to "ana@example.si", "phone" to "041 000 000",
            "eventType" to "POROKA", "eventDate" to nextMonth.withDayOfMonth(10), "status" to "NOVO",
            "depositPaidAt" to Instant.now(), "createdAt" to Instant.now(),
        )
        server.table<JsonObject>("bookings")["b9"] = obj(
            "id" to "b9", "eventDate" to nextMonth.withDayOfMonth(12), "eventType" to "DRUGO", "status" to "OPCIJA",
        )
        server.table<JsonObject>("blockedDates")["x9"] = obj("id" to "x9", "date" to nextMonth.withDayOfMonth(14))
        // An unpaid inquiry does not take its day.
        server.inquiries["i8"] = server.inquiries.getValue("i9").with("id" to "i8", "depositPaidAt" to null, "eventDate" to nextMonth.withDayOfMonth(11))

        start()
        tap("Rezerviraj svoj termin")
        tap(compose.onNodeWithContentDescription("Naslednji mesec"))
        // Taken and blocked cells have no click action, and tapping one leaves the calendar open
        // without reaching the offers.
        cell("10., zasedeno").assertHasNoClickAction()
        cell("12., zasedeno").assertHasNoClickAction()
        cell("14., ni na voljo").assertHasNoClickAction()
        tap(cell("10., zasedeno"))
        await("Izberite dan vašega dogodka")
        absent("Preverite ponudbo")
        tap(cell("11., prosto"))
        await("Preverite ponudbo")
        // The chosen day appears on the offers page in SL.longDate format.
        await(SL.longDate(nextMonth.withDayOfMonth(11)))
    }

    @Test fun offersShowSeasonPriceAndOfferPdfOpensAndShares() {
        start()
        tap("Rezerviraj svoj termin")
        // January of next year: the off-season prices.
        tap("${LocalDate.now().year + 1}")
        tap(cell("20., prosto"))
        await("Preverite ponudbo")
        await(SL.eur(190_000))
        await("Izven sezone · 1. 10.–30. 4.")
        await("Ostalo leto · 1. 9.–31. 5.")
        // The two offers each showing this price are told apart only by their count.
        assertEquals(2, compose.onAllNodes(androidx.compose.ui.test.hasText(SL.eur(120_000))).fetchSemanticsNodes().size)

        // The first Poglej ponudbo belongs to Poročni paket. The viewer counts as loaded once a
        // node with CollectionInfo, a list, appears.
        tap(compose.onAllNodes(androidx.compose.ui.test.hasText("Poglej ponudbo"))[0])
        await("Ponudba — Poročni paket")
        compose.waitUntil(10_000) {
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.CollectionInfo)).fetchSemanticsNodes().isNotEmpty()
        }
        absent("Dokumenta ni bilo mogoče odpreti.")

        compose.onNodeWithContentDescription("Prenesi").performClick()
        // The download is shared through a chooser whose inner intent carries the PDF as a stream.
        val chooser = opened()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("si.brarovel.app.files", uri.authority)
        // The file sits under deljeno in the file provider, and its name is built from the package
        // name, lowercased, with a hyphen in place of the space.
        assertEquals("/deljeno/ponudba-poročni-paket.pdf", uri.path)
    }

    @Test fun personContactChecksFieldsAndSendsTheInquiry() {
        toContact("Praznovanje")
        pay()
        // An empty form shows all three errors at once, and nothing reaches the server.
        await("Vpišite ime in priimek", substring = true)
        await("Vpišite veljaven e-naslov", substring = true)
        await("Vpišite prizorišče", substring = true)
        assertTrue(server.inquiries.isEmpty())

        fill("Petra Zupan", "petra@example.si", "040 444 555")
        pay()
        await("Vpišite prizorišče")
        assertTrue(server.inquiries.isEmpty())

        // The fourth field is the venue and the fifth the message; the first three are skipped
        // because they are already filled.
        fill("", "", "", "Vila Podvin", "Rojstni dan za 40 let")
        pay()
        compose.waitUntil(10_000) { server.inquiries.isNotEmpty() }
        val inquiry = server.inquiries.values.single()
        assertEquals("Petra Zupan", inquiry.text("name"))
        assertEquals("ROJSTNI_DAN", inquiry.text("eventType"))
        // Only the first 10 characters, the yyyy-MM-dd part, are compared, so anything after the
        // date is ignored.
        assertEquals(nextMonth.withDayOfMonth(15).toString(), inquiry.text("eventDate")!!.take(10))
        assertEquals("Vila Podvin", inquiry.text("venue"))
        // services is stored as a JSON array holding the chosen package's name.
        assertEquals("[\"Praznovanje\"]", inquiry["services"].toString())
        // Paying opens the payment page under the server's web URL.
        assertTrue(opened().dataString!!.startsWith("${server.webUrl}/placilo/"))
    }

    @Test fun coupleContactSendsBothPartners() {
        toContact("Poročni paket")
        await("NEVESTA")
        await("ŽENIN")
        // The fields run bride name, email, phone, then groom name, email, phone, then venue; the
        // groom's email is left empty to trigger its own error.
        fill("Ana Novak", "ana@example.si", "041 111 222", "Bor Kos", "", "041 333 444", "Grad Otočec")
        pay()
        await("Vpišite e-pošto ženina")
        fill("", "", "", "", "bor@example.si")
        pay()
        compose.waitUntil(10_000) { server.inquiries.isNotEmpty() }
        val inquiry = server.inquiries.values.single()
        // The stored name joins both partners with " in ", and the groom's email goes to
        // partnerEmail.
        assertEquals("Ana Novak in Bor Kos", inquiry.text("name"))
        assertEquals("bor@example.si", inquiry.text("partnerEmail"))
        assertEquals("POROKA", inquiry.text("eventType"))
        opened()
    }

    @Test fun companyVatLookupFillsNameAndAddress() {
        toContact("Poslovna zabava")
        await("PODJETJE")
        // The first field is the VAT number; an unknown number shows the register message.
        fill("SI 99999999")
        tap("Poišči")
        await("Podjetja s to davčno številko ni v registru")

        // Cleared first so the new number replaces the old one in the field.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        fill("SI12345678")
        tap("Poišči")
        await("Vzorčno podjetje d.o.o.")
        await("Dunajska cesta 1, 1000 Ljubljana")
        absent("Podjetja s to davčno številko ni v registru")

        // Fields 3 to 6 are contact name, email, phone and venue; the first three are filled by
        // the lookup and skipped.
        fill("", "", "", "Marko Kranjc", "marko@example.si", "01 234 5678", "Hotel Union")
        pay()
        compose.waitUntil(10_000) { server.inquiries.isNotEmpty() }
        val inquiry = server.inquiries.values.single()
        // The company name, not the contact person, becomes the inquiry's name.
        assertEquals("Vzorčno podjetje d.o.o.", inquiry.text("name"))
        assertEquals("Marko Kranjc", inquiry.text("contactName"))
        assertEquals("SI12345678", inquiry.text("vatId"))
        assertEquals("Dunajska cesta 1, 1000 Ljubljana", inquiry.text("companyAddress"))
        opened()
    }

    private fun paidReservation(): ActivityScenario<MainActivity> {
        val scenario = toContact("Praznovanje")
        fill("Petra Zupan", "petra@example.si", "040 444 555", "Vila Podvin")
        pay()
        opened()
        // Coming back without paying shows the unfinished-payment notice and leaves depositPaidAt
        // unset.
        scenario.comeBack()
        await("Plačilo ni bilo dokončano")
        assertTrue(server.inquiries.values.single().text("depositPaidAt") == null)

        tap("Plačaj znova")
        opened()
        // Marks the checkout paid before the return, so the second check finds the deposit.
        server.payCheckout()
        scenario.comeBack()
        await("Rezervacija je potrjena")
        // Expects the current year followed by -001 as the order number.
        await("Številka naročila: ${LocalDate.now().year}-001")
        return scenario
    }

    @Test fun depositIsVerifiedOnReturnFromPayment() {
        paidReservation()
        await(SL.longDate(nextMonth.withDayOfMonth(15)))
        assertTrue(server.inquiries.values.single().text("depositPaidAt") != null)
    }

    @Test fun dayTakenMeanwhileSendsBackToTheCalendar() {
        toContact("Praznovanje")
        // The booking is added after the contact step opened, so the day was free when picked but
        // is taken when paying.
        server.table<JsonObject>("bookings")["b9"] = obj(
            "id" to "b9", "eventDate" to nextMonth.withDayOfMonth(15), "eventType" to "DRUGO", "status" to "POTRJENO",
        )
        fill("Petra Zupan", "petra@example.si", "040 444 555", "Vila Podvin")
        pay()
        await("Termin je medtem že zaseden. Izberite drug dan.")
        await("Izberite dan vašega dogodka")
        tap(compose.onNodeWithContentDescription("Naslednji mesec"))
        // Back on the calendar, day 15 must now show as taken.
        cell("15., zasedeno")
    }

    @Test fun guestCreatesAccountAfterPaidReservation() {
        paidReservation()
        await("SPREMLJAJTE REZERVACIJO")
        // The email from the reservation is already shown, so only a password field needs filling.
        await("petra@example.si", substring = true)
        fill("geslo1234")
        tap("Ustvari račun")
        compose.waitUntil(10_000) { Session.user != null }
        assertEquals("petra@example.si", Session.user!!.email)
        // Checks the password stored on the server, showing that the typed value reached the new
        // account.
        assertEquals("geslo1234", server.userByEmail("petra@example.si")!!.password)
        // The signed-in shell (with its chat) settles before the test ends.
        await("Klepet")
        compose.waitForIdle()
    }

    @Test fun closedBookingsShowTheNotice() {
        // With bookingsEnabled set to false, the notice and the contact email replace the
        // calendar.
        server.publicSettings = server.publicSettings.with("bookingsEnabled" to false)
        start()
        tap("Rezerviraj svoj termin")
        await("Rezervacije so trenutno zaprte")
        await("info@zabavni-val.example")
        absent("Izberite dan vašega dogodka")
    }

    /**
     * Gives content only for string primitives; a missing key, a JSON null or a number all give
     * null, which is what the depositPaidAt checks rely on.
     */
    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.let { if (it.isString) it.content else null }

}
