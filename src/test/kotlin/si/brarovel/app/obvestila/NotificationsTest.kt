/*
 * Tests the notification bell against notifications held per user in the stub server. Tests create
 * notifications through an HTTP inquiry or server.notify, then sign in. They check the badge count
 * and the sheet's list, and that opening one notification or reading all of them sets readAt on
 * the server. The customer test also checks that another user's notification does not show.
 */
package si.brarovel.app.obvestila

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import si.brarovel.app.AppTest
import si.brarovel.stub.notifications
import si.brarovel.stub.notify

class NotificationsTest : AppTest() {
    /**
     * Counts the user's notifications whose readAt is JSON null. The id is compared with quotes
     * because toString of a JSON string primitive keeps them, so u2 is matched as "u2".
     */
    private fun unread(userId: String) =
        server.notifications.values.count { it["userId"].toString() == "\"$userId\"" && it["readAt"] == JsonNull }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }

    @Test fun teamListBadgeOpenMarkReadAndReadAll() {
        // A guest's inquiry makes the stub notify the team.
        val inquiry = """{"name":"Eva Zupan","email":"eva@primer.si","phone":"040 123 456","eventDate":"2027-06-12"}"""
        // Posts straight to the stub's HTTP endpoint, outside the app, so the stub creates the
        // team notification. Status 201 confirms the inquiry was created.
        val answer = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(server.baseUrl + "/inquiries")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(inquiry)).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(201, answer.statusCode())
        server.notify("u2", "mail", "Nova pošta", "Od: Eva Zupan", "posta", null)
        signedIn(STAFF)
        start()
        // Badge 2 counts the inquiry notice and the mail notice, both still unread.
        await("2")
        compose.onNodeWithContentDescription("Obvestila").performClick()
        await("Novo povpraševanje")
        await("Nova pošta")
        // Opening one marks it read and goes to its target.
        await("Novo povpraševanje").performClick()
        await("eva@primer.si")
        // Only the opened notification is marked read, which leaves one.
        waitFor { unread("u2") == 1 }
        // The list, opened again, brings the badge down to the one left.
        compose.onNodeWithContentDescription("Obvestila").performClick()
        await("1")
        await("Označi vse kot prebrano").performClick()
        waitFor { unread("u2") == 0 }
        // Reading all removes the button and the badge count, but the entries stay in the list.
        waitFor { "Označi vse kot prebrano" !in texts() && "1" !in texts() }
        assertTrue("Nova pošta" in texts())
    }

    @Test fun customerOpensChatNotificationFromTheSheet() {
        server.notify("u3", "chat", "Novo sporočilo", "Luka: Pozdravljeni", "chat", "k1")
        server.notify("u2", "mail", "Nova pošta", "Samo za ekipo", "posta", null)
        signedIn(CUSTOMER)
        start()
        // Badge 1 counts only the chat notice for u3. The u2 mail must not appear for the
        // customer.
        await("1")
        compose.onNodeWithContentDescription("Obvestila").performClick()
        await("Novo sporočilo")
        assertFalse("Nova pošta" in texts())
        await("Novo sporočilo").performClick()
        // Opening the chat notice closes the sheet and selects the Klepet tab.
        compose.waitUntil(10_000) { "Novo sporočilo" !in texts() }
        compose.onNode(hasText("Klepet") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))
            .assertIsSelected()
        waitFor { unread("u3") == 0 }
    }
}
