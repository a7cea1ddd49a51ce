/*
 * Drives the app's chat feature in Robolectric against the stub server, while the other side acts
 * through Peer sockets or direct HTTP calls signed with tokens the stub issues. All reads and
 * writes of stub state go through onServer, which holds server.lock, so assertions see a
 * consistent snapshot while the stub serves the app. Every Peer registers itself in peers and is
 * disconnected after each test. Several waits gate on the stub's request log, or on the app's HTTP
 * pool going idle, so that a reload still in flight cannot undo a change the test makes next.
 */
package si.brarovel.app.klepet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import io.socket.client.IO
import io.socket.client.Socket
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import si.brarovel.app.AppTest
import si.brarovel.app.MainActivity
import si.brarovel.app.core.api.Api
import si.brarovel.stub.ChatConv
import si.brarovel.stub.StubServer
import si.brarovel.stub.chatConversation
import si.brarovel.stub.chatConversations
import si.brarovel.stub.chatMessages
import si.brarovel.stub.chatOnline
import si.brarovel.stub.chatPost
import si.brarovel.stub.obj

class ChatTest : AppTest() {
    /**
     * Filled only by Peer's init and walked by closePeers after every test.
     */
    private val peers = mutableListOf<Peer>()

    @After fun closePeers() = peers.forEach { it.close() }

    /** Another user's live socket, as their own app would hold it. */
    private inner class Peer(val userId: String) : AutoCloseable {
        /**
         * Receives each chat:typing payload on the socket's own thread; tests take payloads out
         * with a timed poll.
         */
        val typing = LinkedBlockingQueue<JSONObject>()
        /**
         * Connects only over websocket on the stub's socket.io path, authenticated with a token
         * issued for userId while the stub's lock is held.
         */
        private val socket: Socket = IO.socket(
            URI.create(server.webUrl),
            IO.Options.builder().setPath("/api/socket.io").setTransports(arrayOf("websocket"))
                .setAuth(mapOf("token" to synchronized(server.lock) { server.issueToken(userId) })).build(),
        )

        init {
            // The listener is attached before connect so no typing event is lost; the constructor
            // then blocks until the stub lists the user as online, so a new Peer is already
            // present when it returns.
            socket.on("chat:typing") { typing += it[0] as JSONObject }
            socket.connect()
            peers += this
            compose.waitUntil(10_000) { userId in onServer { chatOnline() } }
        }

        fun emit(event: String, payload: JSONObject) {
            socket.emit(event, payload)
        }

        override fun close() {
            socket.disconnect()
        }
    }

    /**
     * Runs block on the stub with server.lock held, the same lock under which Peer issues its
     * token.
     */
    private fun <T> onServer(block: StubServer.() -> T): T = synchronized(server.lock) { server.block() }

    /**
     * Throws if no conversation has that title.
     */
    private fun conv(title: String): ChatConv = onServer { chatConversations.values.first { it.title == title } }

    /** The seeded one-to-one conversation of the admin and the staff member. */
    private fun direct(): ChatConv = onServer { chatConversations.values.first { !it.group } }

    /**
     * Sorted by creation time, so last() is the newest message.
     */
    private fun messages(c: ChatConv) = onServer { chatMessages.values.filter { it.conversationId == c.id }.sortedBy { it.createdAt } }

    /** A call to the stub as [userId], outside the app. */
    private fun call(userId: String, method: String, path: String) {
        val token = onServer { issueToken(userId) }
        val http = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        http.requestMethod = method
        http.setRequestProperty("Authorization", "Bearer $token")
        // The request always carries an empty JSON object as its body; reading responseCode sends
        // it, and any status other than 200 fails the test.
        http.doOutput = true
        http.outputStream.use { it.write("{}".toByteArray()) }
        assertEquals(200, http.responseCode)
    }

    private fun openChats() {
        await("Klepet")
        // Several nodes can carry this text; the first one is clicked.
        compose.onAllNodesWithText("Klepet")[0].performClick()
    }

    private fun openThread(title: String) {
        openChats()
        await(title).performClick()
        // The composer's placeholder shows that the thread has opened.
        await("Sporočilo…")
    }

    /** Types into the last text field (a sheet's, over the screen's). */
    private fun type(text: String) {
        // Clearing first means each call replaces what the field held; the node is looked up again
        // for each action.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
    }

    private fun awaitDescription(description: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks [text] in the topmost dialog, over the same text on the screen below it. */
    private fun clickLast(text: String) =
        compose.onAllNodes(hasText(text).and(hasAnyAncestor(isDialog()))).onLast().performClick()

    /** Scrolls a sheet to [text] (the small screen cuts it off) and clicks it once it takes clicks. */
    private fun tapInSheet(text: String) {
        val node = hasText(text).and(hasAnyAncestor(isDialog())).and(isEnabled())
        // Only enabled nodes count, so the click waits until the button takes clicks instead of
        // failing on a disabled one.
        compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node).onLast().performScrollTo().performClick()
    }

    private fun send(text: String) {
        type(text)
        compose.onNodeWithContentDescription("Pošlji").performClick()
    }

    private fun seedBooking(days: Long) = onServer {
        // The booking is dated relative to the stub's clock and tied to the customer's client; the
        // tests below expect it to show as a "Poroka · " tag.
        table<JsonObject>("bookings")["b-chat"] = obj(
            "id" to "b-chat", "eventDate" to LocalDate.now(clock).plusDays(days), "eventType" to "POROKA",
            "status" to "POTRJENO", "client" to obj("id" to StubServer.CUSTOMER_CLIENT_ID, "name" to "Maja Horvat"),
        )
    }

    @Test fun teamListShowsUnreadOnlineAndBookingTag() {
        seedBooking(10)
        Peer(StubServer.STAFF_ID)
        signedIn(ADMIN)
        start()
        openChats()
        await("Bi lahko prvi ples zaigrali v živo?")
        await("Oprema za soboto je pripravljena.")
        await("Poroka · ", substring = true)
        // One unread in each conversation, two on the tab.
        assertEquals(2, compose.onAllNodesWithText("1").fetchSemanticsNodes().size)
        await("2")
        // Luka is online; his presence goes off live when he leaves.
        awaitDescription("Na zvezi")
        // Before he leaves: the app's own socket is known to the stub, and both reloads of the presence (the start's
        // and the one that its socket's connection starts) have landed; an answer given before he leaves and applied
        // after his presence event would put him back online.
        compose.waitUntil(10_000) {
            StubServer.ADMIN_ID in onServer { chatOnline() } && server.log.count { it == "GET /api/chat/online" } >= 2 &&
                Api.http.connectionPool.run { idleConnectionCount() == connectionCount() }
        }
        // Disconnecting Luka's socket must clear the online mark live, without the test triggering
        // any reload.
        peers.first().close()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Na zvezi").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun customerListShowsTheTeamConversation() {
        // The admin posts into the conversation that has a client attached, which the customer
        // then sees as Ekipa with one unread message.
        onServer { chatPost(chatConversations.values.first { it.clientId != null }, StubServer.ADMIN_ID, "Termin je potrjen.") }
        signedIn(CUSTOMER)
        start()
        openChats()
        await("Ekipa")
        await("Termin je potrjen.")
        await("1")
    }

    @Test fun threadSendsReceivesLiveAndLoadsOlderOnScroll() {
        val c = onServer {
            // Sixty customer messages, a minute apart and starting a day back, so the thread opens
            // on the newest ones and Sporočilo 10 is not loaded yet.
            chatConversation(listOf(StubServer.ADMIN_ID, StubServer.CUSTOMER_ID), group = true, title = "Arhiv").also { c ->
                val at = now().minus(Duration.ofDays(1))
                (1..60).forEach { chatPost(c, StubServer.CUSTOMER_ID, "Sporočilo $it", at = at.plusSeconds(it * 60L)) }
            }
        }
        signedIn(ADMIN)
        start()
        openThread("Arhiv")
        await("Sporočilo 60")
        assertTrue(compose.onAllNodesWithText("Sporočilo 10").fetchSemanticsNodes().isEmpty())

        // Scrolling to the list's first index makes the app load older messages, down to Sporočilo
        // 1.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        await("Sporočilo 1")

        send("Hvala za vse.")
        // Once the stub holds the sent message, a post made directly on the stub must appear live
        // in the open thread.
        compose.waitUntil(10_000) { messages(c).last().body == "Hvala za vse." }
        onServer { chatPost(c, StubServer.CUSTOMER_ID, "Ni za kaj!") }
        await("Ni za kaj!")
    }

    /**
     * Native graphics mode, so the bitmap below is really encoded as PNG bytes.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sendsAPickedImageAndOpensItInTheLightbox() {
        signedIn(ADMIN)
        val scenario = start()
        openThread("Luka Novak")
        compose.onNodeWithContentDescription("Dodaj sliko").performClick()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/picked/1")
        // Registers the PNG under a content URI, then answers the picker activity the app started
        // with that URI, as a real picker would.
        scenario.onActivity { activity ->
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        awaitDescription("Izbrana slika")
        // Send stays off until the upload is confirmed.
        compose.waitUntil(10_000) {
            // Clicks are repeated inside the wait; the loop ends once the newest direct message
            // carries an attachment.
            compose.onNodeWithContentDescription("Pošlji").performClick()
            messages(direct()).last().attachments.isNotEmpty()
        }
        val image = messages(direct()).last().attachments.single()
        assertEquals(40, image["width"].toString().toInt())
        // The JSON url keeps its quotes in toString, so they are trimmed before its last path
        // segment is looked up among the stub's uploads.
        assertNotNull(onServer { upload(image["url"].toString().trim('"').substringAfterLast('/'))?.bytes })

        awaitDescription("Slika")
        compose.onNodeWithContentDescription("Slika").performClick()
        awaitDescription("Povečana slika")
    }

    @Test fun repliesEditsAndDeletesOwnMessage() {
        val c = conv("Maja Horvat")
        signedIn(ADMIN)
        start()
        openThread("Maja Horvat")
        await("Bi lahko prvi ples zaigrali v živo?").performClick()
        await("Odgovor: Maja Horvat")
        send("Lahko.")
        compose.waitUntil(10_000) { messages(c).last().body == "Lahko." }
        // Tapping the message set it as the reply target, so the new message's replyToId must
        // point at it.
        assertEquals(messages(c).first { it.body.startsWith("Bi lahko") }.id, messages(c).last().replyToId)

        await("Lahko.").performTouchInput { longClick() }
        await("Uredi").performClick()
        await("Urejanje sporočila")
        send("Lahko, z bendom.")
        compose.waitUntil(10_000) { messages(c).last().body == "Lahko, z bendom." }
        await("urejeno", substring = true)

        await("Lahko, z bendom.").performTouchInput { longClick() }
        await("Izbriši").performClick()
        // The menu item and the confirm button share this label; onLast picks the one in the
        // latest dialog.
        clickLast("Izbriši")
        await("Sporočilo je umaknjeno")
        // The deleted message stays stored with deletedAt set, and the thread shows a withdrawn
        // note in its place.
        assertNotNull(messages(c).last().deletedAt)
    }

    @Test fun typingShowsOnTheOtherSideAndReadReceiptsUpdate() {
        val c = direct()
        val luka = Peer(StubServer.STAFF_ID)
        signedIn(ADMIN)
        start()
        openThread("Luka Novak")
        type("Tipkam")
        // Typing in the composer alone must send a typing event to Luka that carries the admin's
        // name.
        val typing = luka.typing.poll(10, TimeUnit.SECONDS)
        assertEquals("Ana Kovač", typing?.getString("name"))
        assertEquals(true, typing?.getBoolean("typing"))

        luka.emit("chat:typing", JSONObject().put("conversationId", c.id).put("typing", true))
        await("Luka tipka…")

        send("Ali je kombi prost?")
        await("Poslano")
        // Luka marks the conversation as read over HTTP, and the admin's sent status must change
        // to read.
        call(StubServer.STAFF_ID, "POST", "/chat/conversations/${c.id}/read")
        await("Prebrano")
    }

    @Test fun startsOneToOneAndGroupConversations() {
        signedIn(ADMIN)
        start()
        openChats()
        await("Nov pogovor").performClick()
        await("Stranka")
        tapInSheet("Maja Horvat")
        tapInSheet("Začni pogovor")
        await("Sporočilo…")
        // The new one-to-one conversation must have exactly these two members; the group below has
        // these two plus one more.
        assertTrue(onServer { chatConversations.values.any { !it.group && it.joinedAt.keys == setOf("u1", "u3") } })

        compose.onNodeWithContentDescription("Nazaj").performClick()
        await("Nov pogovor").performClick()
        await("Stranka")
        tapInSheet("Maja Horvat")
        tapInSheet("Luka Novak")
        type("Poroka Horvat")
        tapInSheet("Ustvari skupino")
        await("Sporočilo…")
        assertEquals(setOf("u1", "u2", "u3"), conv("Poroka Horvat").joinedAt.keys)
    }

    @Test fun infoRenamesAddsMembersMutesAndLeaves() {
        val c = onServer { chatConversation(listOf(StubServer.ADMIN_ID, StubServer.STAFF_ID), group = true, title = "Vaja") }
        signedIn(ADMIN)
        start()
        openThread("Vaja")
        compose.onNodeWithContentDescription("Podrobnosti").performClick()
        await("Člani")
        type("Vaja benda")
        await("Shrani").performClick()
        // type() writes into the last text field, here the title in the details sheet; the wait
        // ends once the stub stores the new name.
        compose.waitUntil(10_000) { onServer { c.title } == "Vaja benda" }

        await("Dodaj člana").performClick()
        await("Stranka")
        tapInSheet("Maja Horvat")
        tapInSheet("Dodaj v skupino")
        compose.waitUntil(10_000) { onServer { StubServer.CUSTOMER_ID in c.joinedAt } }
        // The addition makes the app reload the list: a mute that lands before the reload would be undone by it.
        compose.waitUntil(10_000) { "GET /api/chat/online" in server.log.toList().dropWhile { !it.endsWith("/members") } }

        tapInSheet("Utiši pogovor")
        await("Vklopi obvestila")
        assertTrue(onServer { StubServer.ADMIN_ID in c.muted })

        tapInSheet("Zapusti")
        // Leaving asks for confirmation; the admin then drops out of joinedAt and the conversation
        // leaves the list.
        clickLast("Zapusti")
        await("Nov pogovor")
        assertTrue(onServer { StubServer.ADMIN_ID !in c.joinedAt })
        assertTrue(compose.onAllNodesWithText("Vaja benda").fetchSemanticsNodes().isEmpty())
    }

    @Test fun bookingTagOpensTheBookingWhoseClientChatOpensTheThread() {
        seedBooking(10)
        signedIn(ADMIN)
        start()
        openChats()
        await("Poroka · ", substring = true).performClick()
        // From the booking detail, the client chat link opens the customer's seeded thread.
        await("Klepet s stranko").performClick()
        await("Sporočilo…")
        await("Bi lahko prvi ples zaigrali v živo?")
    }

    @Test fun backgroundSuspendsTheSocketAndAChatPushOpensTheConversation() {
        signedIn(ADMIN)
        val scenario = start()
        await("Klepet")
        compose.waitUntil(10_000) { StubServer.ADMIN_ID in onServer { chatOnline() } }
        // Moving to CREATED suspends the socket, which the stub sees as the admin going offline;
        // resuming connects it again.
        scenario.moveToState(Lifecycle.State.CREATED)
        compose.waitUntil(10_000) { StubServer.ADMIN_ID !in onServer { chatOnline() } }
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) { StubServer.ADMIN_ID in onServer { chatOnline() } }

        val push = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("screen", "chat").putExtra("id", direct().id)
        // A chat push intent with the conversation id is handed to the running activity as a new
        // intent and must open that thread.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, push) }
        await("Oprema za soboto je pripravljena.")
        await("Sporočilo…")
    }

    @Test fun aFailedSendKeepsTheDraftAndShowsWhy() {
        val c = direct()
        signedIn(ADMIN)
        start()
        openThread("Luka Novak")
        // Removing the admin from the conversation on the stub after it opened makes the next send
        // fail; the error shows and the typed draft stays.
        onServer { c.joinedAt.remove(StubServer.ADMIN_ID) }
        send("Je kdo tu?")
        await("Pogovor ne obstaja")
        await("Je kdo tu?")
    }
}
