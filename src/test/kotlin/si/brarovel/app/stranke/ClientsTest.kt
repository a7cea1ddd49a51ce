/*
 * These tests cover the team's client list, opened as ADMIN from the dashboard menu. The first
 * test adds a client, a booking and an inquiry to the stub tables. It then checks that the search
 * field filters by name and by phone, and that a client's page shows their bookings and inquiries.
 * The second test makes the server unreachable before a pull to refresh, and expects the loaded
 * rows to stay with the error shown.
 */
package si.brarovel.app.stranke

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import org.junit.Test
import si.brarovel.app.AppTest
import si.brarovel.app.core.api.Api
import si.brarovel.app.tim.awaitGone
import si.brarovel.app.tim.openFromMenu
import si.brarovel.stub.StubClient
import si.brarovel.stub.obj

class ClientsTest : AppTest() {
    @Test fun searchAndOpenAClientWithBookingsAndInquiries() {
        server.clients["c9"] = StubClient("c9", "Tina Kralj", "tina@example.si", "031 777 777", createdAt = Instant.parse("2026-02-01T09:00:00Z"))
        // Both b9 and i9 name client c1, so they appear on Maja Horvat's page, not on Tina
        // Kralj's.
        server.table<JsonObject>("bookings")["b9"] = obj(
            "id" to "b9", "eventDate" to LocalDate.of(2027, 6, 12), "eventType" to "POROKA", "status" to "POTRJENO",
            "venue" to "Vila Bled", "client" to obj("id" to "c1", "name" to "Maja Horvat"),
        )
        server.table<JsonObject>("inquiries")["i9"] = obj(
            "id" to "i9", "name" to "Maja Horvat", "email" to "stranka@brarovel.si", "phone" to "041 333 333",
            "eventType" to "ROJSTNI_DAN", "eventDate" to LocalDate.of(2027, 9, 4), "venue" to "Bled", "status" to "V_OBDELAVI",
            "clientId" to "c1", "createdAt" to Instant.parse("2026-11-01T10:00:00Z"),
        )
        signedIn(ADMIN)
        start()
        openFromMenu("Stranke")
        await("Maja Horvat")
        await("Tina Kralj")

        // The first text field on the list screen is taken as the search box.
        val search = compose.onAllNodes(hasSetTextAction()).onFirst()
        // The query is lowercase while the name is "Kralj", so the search must ignore case.
        search.performTextInput("kralj")
        awaitGone("Maja Horvat")
        await("Tina Kralj")
        // "041 333" is part of Maja's number "041 333 333" but not Tina's "031 777 777", so only
        // Maja remains.
        search.performTextReplacement("041 333")
        awaitGone("Tina Kralj")
        await("Maja Horvat").performClick()

        await("Vila Bled")
        await("Rojstni dan · 4. 9. 2027 · Bled")
        await("V obdelavi")
    }

    @Test fun aFailedRefreshKeepsTheListAndShowsWhy() {
        signedIn(ADMIN)
        start()
        openFromMenu("Stranke")
        await("Maja Horvat")
        server.reachable = false
        // Without this eviction, the refresh could reuse a pooled connection opened before the
        // server became unreachable.
        Api.http.connectionPool.evictAll()
        // The scrollable node holding Maja's row is the list, and a downward swipe on it starts
        // the refresh.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Maja Horvat"))).performTouchInput { swipeDown() }
        await("Ni povezave s strežnikom", substring = true)
        await("Maja Horvat")
    }
}
