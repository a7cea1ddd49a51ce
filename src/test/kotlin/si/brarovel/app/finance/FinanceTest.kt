/*
 * Checks the Finance module against the stub server: each test seeds the stub's bookings and
 * payouts tables, signs in, opens Finance through the drawer, then waits for formatted texts or
 * reads the stub's stored records back. Amounts are kept in cents and compared through SL.eur, so
 * the expected strings follow the app's own euro formatting. Tests whose totals depend on bookings
 * clear that table first.
 */
package si.brarovel.app.finance

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import si.brarovel.app.AppTest
import si.brarovel.app.core.ui.SL
import si.brarovel.stub.StubServer
import si.brarovel.stub.issueInvoice
import si.brarovel.stub.obj

class FinanceTest : AppTest() {
    /**
     * A getter rather than a stored value, so each use asks the current server for the table;
     * payouts works the same way.
     */
    private val bookings get() = server.table<JsonObject>("bookings")
    private val payouts get() = server.table<JsonObject>("payouts")

    /** Only this test's bookings count (the events area seeds some of its own). */
    private fun booking(id: String, day: String, status: String, priceCents: Int, vararg extra: Pair<String, Any?>) {
        // Every booking is a wedding for client c1; extra pairs such as a deposit, a payment
        // status or embedded payouts are spread in after the fixed fields.
        bookings[id] = obj(
            "id" to id, "eventDate" to LocalDate.parse(day), "eventType" to "POROKA", "status" to status,
            "priceCents" to priceCents, "client" to obj("id" to "c1", "name" to "Maja Horvat"), *extra,
        )
    }

    private fun payout(id: String, userId: String, amountCents: Int, paidCents: Int) {
        // Every payout points at booking b1 on the same date; a payout's open debt is amountCents
        // minus paidCents, as the totals in the tests below show.
        payouts[id] = obj(
            "id" to id, "userId" to userId, "bookingId" to "b1", "date" to LocalDate.parse("2026-03-07"),
            "amountCents" to amountCents, "paidCents" to paidCents, "note" to "",
        )
    }

    /** Signs in as [email], opens the drawer and its Finance module. */
    private fun openFinance(email: String = ADMIN) {
        signedIn(email)
        start()
        compose.onNodeWithContentDescription("Odpri meni").performClick()
        await("Finance").performClick()
    }

    @Test fun revenueTotalsForTheYear() {
        bookings.clear()
        // The fixed clock puts today at 15 June 2026: b1 lies behind it, b2 ahead of it, b3 falls
        // in the next year and b4 is cancelled.
        server.clock = Clock.fixed(Instant.parse("2026-06-15T10:00:00Z"), ZoneOffset.UTC)
        booking("b1", "2026-03-07", "IZVEDENO", 150_000)
        booking("b2", "2026-09-01", "POTRJENO", 200_000, "depositCents" to 30_000, "paymentStatus" to "ARA_PLACANA")
        booking("b3", "2027-05-01", "OPCIJA", 100_000)
        booking("b4", "2026-10-10", "ODPOVEDANO", 999_900)
        openFinance()
        await("Zasluženo 2026")
        await(SL.eur(150_000))
        await("1 dogodek za nami")
        await(SL.eur(200_000))
        await("1 dogodek pred nami")
        await(SL.eur(300_000))
        await("od tega ar že plačanih ${SL.eur(30_000)}")
        // The cancelled booking's price must appear nowhere on the screen.
        assertFalse(texts().any { it.contains(SL.eur(999_900)) })
    }

    @Test fun crewFeesPerMemberAndSettle() {
        bookings.clear()
        booking("b1", "2026-03-07", "IZVEDENO", 150_000)
        payout("p1", StubServer.STAFF_ID, 20_000, 0)
        payout("p2", StubServer.STAFF_ID, 10_000, 10_000)
        payout("p3", StubServer.ADMIN_ID, 15_000, 0)
        openFinance()
        // The open debt over all members is p1's 20 000 plus p3's 15 000, since p2 is fully paid;
        // the staff line counts its two payouts, 30 000 earned and 10 000 paid.
        await("dolg ${SL.eur(35_000)}")
        await("2 vnosov · zasluženo ${SL.eur(30_000)} · plačano ${SL.eur(10_000)}")
        await("Vsi vnosi")
        await(SL.eur(15_000))
        // A member's row shows only their payouts (Ana's 150 € goes).
        await("Luka Novak").performScrollTo().performClick()
        await("Dolguje")
        compose.waitUntil(10_000) { texts().none { it == SL.eur(15_000) } }
        // Settling the open one pays it in full; the summary follows.
        await("Poravnaj").performScrollTo().performClick()
        await("dolg ${SL.eur(15_000)}")
        await("2 vnosov · zasluženo ${SL.eur(30_000)} · plačano ${SL.eur(30_000)}")
        // Reads the stored JSON text to see that p1 is now paid in full.
        assertTrue(payouts.getValue("p1").toString().contains("\"paidCents\":20000"))
    }

    @Test fun clearingAMembersDebtAndRecalculating() {
        bookings.clear()
        booking("b1", "2026-03-07", "IZVEDENO", 150_000, "payouts" to listOf(
            obj("id" to "bp1", "userId" to StubServer.ADMIN_ID, "amountCents" to 12_000, "paidCents" to 0),
        ))
        payout("p1", StubServer.STAFF_ID, 20_000, 0)
        payout("p2", StubServer.STAFF_ID, 5_000, 1_000)
        openFinance()
        await("Luka Novak").performScrollTo().performClick()
        // Luka's debt is 20 000 from p1 plus the 4 000 left on p2, 24 000 in all; clearing it
        // brings the button down to 0.
        await("Poravnaj celoten dolg ${SL.eur(24_000)}").performScrollTo().performClick()
        await("Poravnaj celoten dolg ${SL.eur(0)}")
        // The finished booking's fee joins the ledger.
        await("Izračunaj iz zaključenih pogodb").performScrollTo().performClick()
        await("dolg ${SL.eur(12_000)}")
        // Recalculating adds the booking's 12 000 admin fee as a third payout, which becomes the
        // only open debt.
        assertTrue(payouts.size == 3)
    }

    @Test fun invoicesListAndPdf() {
        server.issueInvoice("c1", "ARA", "Maja Horvat", 30_000, paid = true)
        server.issueInvoice("c1", "KONCNI", "Maja Horvat", 120_000)
        openFinance()
        await("Računi").performClick()
        await("Končni račun", substring = true)
        // The deposit invoice, issued first here, is expected to carry number 0001 of the current
        // UTC year.
        val number = "${LocalDate.now(ZoneOffset.UTC).year}-0001"
        await("Ara $number").performClick()
        await("Račun $number")
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Prenesi")).fetchSemanticsNodes().isNotEmpty() }
        // The stub's PDF opens: no error note while its pages render.
        val failed = runCatching { await("Dokumenta ni bilo mogoče odpreti.", timeout = 3_000) }.isSuccess
        assertFalse(failed)
    }

    @Test fun chipsOnlyForAUserWhoSeesBothFinanceAndInvoices() {
        // Staff sees the calendar and finance sections but not invoices, so no chip row should
        // show.
        server.users.getValue(StubServer.STAFF_ID).sections = listOf("koledar", "finance")
        openFinance(STAFF)
        await("Honorarji ekipe: koliko je kdo zaslužil in koliko mu še dolgujemo.")
        // "Honorarji" only as the section's title, no "Računi" chip.
        assertEquals(1, texts().count { it == "Honorarji" })
        assertFalse(texts().contains("Računi"))
    }
}
