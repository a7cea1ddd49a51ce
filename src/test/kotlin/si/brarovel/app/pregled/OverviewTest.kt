/*
 * Checks the Pregled screen against bookings written straight into the stub server. The server
 * clock is fixed, so the current year, the next year and which events are upcoming are known in
 * advance. The second test lets a guest open an offer in the booking flow, then signs in as admin
 * to read the downloaded-offers count.
 */
package si.brarovel.app.pregled

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.serialization.json.JsonObject
import org.junit.Test
import si.brarovel.app.AppTest
import si.brarovel.app.core.ui.SL
import si.brarovel.app.tim.openFromMore
import si.brarovel.stub.obj

class OverviewTest : AppTest() {
    /**
     * price is in cents and may be null, and the client has a name only.
     */
    private fun booking(id: String, day: LocalDate, status: String, client: String, price: Int?) {
        server.table<JsonObject>("bookings")[id] = obj(
            "id" to id, "eventDate" to day, "eventType" to "POROKA", "status" to status,
            "client" to obj("name" to client), "priceCents" to price,
        )
    }

    @Test fun yearFiguresAndUpcomingEventsByMonth() {
        // Fixes today at 15 June 2026, so the figures cover 2026 and the next year, 2027.
        server.clock = Clock.fixed(Instant.parse("2026-06-15T10:00:00Z"), ZoneOffset.UTC)
        server.table<JsonObject>("bookings").clear()
        booking("b1", LocalDate.of(2026, 3, 10), "IZVEDENO", "Ana Bizjak", 200_000)
        booking("b2", LocalDate.of(2026, 7, 4), "POTRJENO", "Petra Kos", 250_000)
        booking("b3", LocalDate.of(2026, 7, 20), "OPCIJA", "Miha Golob", null)
        booking("b4", LocalDate.of(2027, 2, 1), "POTRJENO", "Eva Zorko", 300_000)
        booking("b5", LocalDate.of(2026, 8, 1), "ODPOVEDANO", "Jure Mlakar", 100_000)
        signedIn(ADMIN)
        start()
        openFromMore("Pregled")

        await("Izvedeno 2026")
        // 2026 has four bookings. Leaving out the cancelled b5 gives three, of which only b1 is
        // done, hence 1/3 and the done sum of 200_000.
        await("1/3")
        await("Dogodki 2027")
        await(SL.eur(200_000))
        await("Celo leto 2026")
        // The whole-year sum is 200_000 from b1 plus 250_000 from b2. b3 has no price and b5 is
        // cancelled.
        await(SL.eur(450_000))

        await("JULIJ 2026")
        await("Petra Kos")
        await(SL.eur(250_000))
        await("Miha Golob")
        await("Opcija")
        await("FEBRUAR 2027")
        await("Eva Zorko")
        // Ana Bizjak's event is before the fixed today and Jure Mlakar's is cancelled, so neither
        // is listed as upcoming.
        compose.waitUntil(5_000) { "Jure Mlakar" !in texts() && "Ana Bizjak" !in texts() }
    }

    @Test fun offerDownloadedByACustomerCountsOnPregled() {
        server.table<JsonObject>("bookings").clear()
        server.table<JsonObject>("inquiries").clear()
        val guest = start()
        await("Rezerviraj svoj termin").performClick()
        await("Izberite dan vašega dogodka")
        compose.onNodeWithContentDescription("Naslednji mesec").performClick()
        // Waits for the free 15th of next month to load before clicking it.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("15., prosto").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("15., prosto").apply { performScrollTo() }.performClick()
        await("Poglej ponudbo").apply { performScrollTo() }.performClick()
        await("Ponudba — Poročni paket")
        // A node with collection info marks that the offer has been laid out. Closing the guest
        // scenario then ends that session.
        compose.waitUntil(10_000) { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.CollectionInfo)).fetchSemanticsNodes().isNotEmpty() }
        guest.close()

        signedIn(ADMIN)
        start()
        openFromMore("Pregled")
        // The count is the text right after the label. If the label is missing, indexOf gives -1
        // and the first text on screen is read instead.
        compose.waitUntil(10_000) { texts().let { it.getOrNull(it.indexOf("Prenesene ponudbe") + 1) } == "1" }
    }
}
