/*
 * Drives the admin's Rezervacije screen against seeded inquiries: the unpaid-only filter, a status
 * change written to the server, opening the booking linked to an inquiry, and a launch intent that
 * opens a single inquiry. seed() replaces the inquiries table with two rows. i1 has no deposit,
 * while i2 has a reference and depositPaidAt and is linked to booking b9 on the same date.
 */
package si.brarovel.app.rezervacije

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import si.brarovel.app.AppTest
import si.brarovel.app.MainActivity
import si.brarovel.app.core.api.Session
import si.brarovel.app.tim.awaitGone
import si.brarovel.app.tim.openFromMore
import si.brarovel.stub.obj

class InquiriesTest : AppTest() {
    private val inquiries get() = server.table<JsonObject>("inquiries")

    private fun seed() {
        // Clearing first leaves exactly these two rows, whatever earlier tests left behind.
        inquiries.clear()
        inquiries["i1"] = obj(
            "id" to "i1", "name" to "Nina Zupan", "email" to "nina@example.si", "phone" to "041 555 555",
            "eventType" to "ROJSTNI_DAN", "eventDate" to LocalDate.of(2027, 5, 8), "venue" to "Bled", "status" to "NOVO",
            "message" to "Zanima nas DJ za 30. rojstni dan.", "createdAt" to Instant.parse("2026-11-01T10:00:00Z"),
        )
        // i2 is the paid one: depositPaidAt makes the unpaid filter hide it, and its reference is
        // shown as the order number.
        inquiries["i2"] = obj(
            "id" to "i2", "name" to "Petra in Marko", "email" to "petra@example.si", "phone" to "041 666 666",
            "eventType" to "POROKA", "eventDate" to LocalDate.of(2027, 6, 12), "venue" to "Grad Otočec", "status" to "NOVO",
            "reference" to "2026-001", "depositPaidAt" to Instant.parse("2026-11-02T10:00:00Z"),
            "createdAt" to Instant.parse("2026-11-02T09:00:00Z"),
        )
        // b9 points back to i2 through inquiryId. Its venue differs from i2's, so seeing Hotel
        // Park proves that the booking, not the inquiry, was opened.
        server.table<JsonObject>("bookings")["b9"] = obj(
            "id" to "b9", "eventDate" to LocalDate.of(2027, 6, 12), "eventType" to "POROKA", "status" to "POTRJENO",
            "venue" to "Hotel Park", "inquiryId" to "i2", "client" to obj("id" to "c1", "name" to "Petra in Marko"),
        )
    }

    @Test fun allAndUnpaidOpenChangeStatusOpenEvent() {
        seed()
        signedIn(ADMIN)
        start()
        openFromMore("Rezervacije")
        await("Nina Zupan")
        await("Petra in Marko")

        // Only the unpaid ones.
        compose.onNodeWithText("Stranke preview").performClick()
        // After filtering, i2 disappears because its deposit is paid, while unpaid i1 stays.
        awaitGone("Petra in Marko")
        await("Nina Zupan")
        compose.onNodeWithText("Vsi dogodki").performClick()
        await("Petra in Marko").performClick()

        await("Številka naročila: 2026-001")
        // Tapping the current status opens the choices; picking Potrjeno must reach the server,
        // which the wait below checks.
        compose.onNodeWithText("Novo").performClick()
        await("Potrjeno").performClick()
        // Compares against a JsonPrimitive because the table stores JSON values, not Kotlin
        // strings.
        compose.waitUntil(10_000) { inquiries["i2"]!!["status"] == JsonPrimitive("POTRJENO") }
        await("Potrjeno")

        // The button can lie below the visible part of the detail page, so it is scrolled into
        // view first.
        compose.onNodeWithText("Odpri dogodek").performScrollTo().performClick()
        await("Hotel Park", substring = true)
    }

    @Test fun pushForAnInquiryOpensIt() {
        seed()
        // A session left signed in by an earlier test would show its dashboard before the start's
        // restore, and that dashboard would take the push and be gone with it.
        runBlocking { Session.signOut() }
        signedIn(ADMIN)
        // The screen and id extras match the keys a general push carries, so this launch takes the
        // same route as a tapped notification.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("screen", "inquiry").putExtra("id", "i1")
        start(intent)
        // The heading plus i1's own message show that the detail opened for i1 specifically.
        await("SPOROČILO STRANKE")
        await("Zanima nas DJ za 30. rojstni dan.")
    }
}
