/*
 * Exercises the staff mailbox in the Pošta tab against the stub server's seeded threads. It covers
 * folder counts and filters, search, pull-to-refresh sync, reading and replying to a thread,
 * writing new mail, and opening a thread from a push intent. After each action the tests compare
 * the screen's texts with server.mailThreads. field and sheetField pick text fields by index, so
 * they depend on the order of fields on screen.
 */
package si.brarovel.app.posta

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import si.brarovel.app.AppTest
import si.brarovel.app.MainActivity
import si.brarovel.app.core.api.Session
import si.brarovel.app.features.posta.MailState
import si.brarovel.app.tim.awaitGone
import si.brarovel.stub.mailThreads

// A taller screen, so that the whole seeded list is laid out.
@Config(qualifiers = "w411dp-h891dp")
class MailTest : AppTest() {
    // The mailbox's state lives as long as the app's process: each test starts it afresh.
    @Before fun signedOutAtStart() {
        // signOut is called through runBlocking and must finish before MailState.ensureOwner runs,
        // so each test starts with no one signed in.
        runBlocking { Session.signOut() }
        MailState.ensureOwner()
    }

    private fun click(text: String) {
        // Waits up to ten seconds for a clickable node with the text, then uses the first match.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        // Scrolling fails for a node outside a scrollable container. That failure is ignored and
        // the click still goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /** The [index]-th text field of the open sheet. */
    private fun sheetField(index: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]

    /** Opens the Pošta tab of the dashboard as staff. */
    private fun openMail() {
        signedIn(STAFF)
        start()
        await("Pošta")
        // Requiring the Selected key limits the click to the bar tab. Prejeto 2 confirms the inbox
        // count has loaded.
        compose.onNode(hasText("Pošta") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()
        await("Prejeto 2")
    }

    @Test fun foldersShowCountsAndFilter() {
        openMail()
        await("Povpraševanje za poroko")
        await("Rojstni dan v maju")
        // Counts from the seed are two sent, three in all and one unread.
        listOf("Poslano 2", "Vsi 3", "Neprebrani 1").forEach { await(it) }
        click("Poslano 2")
        await("Potrditev termina")
        awaitGone("Rojstni dan v maju")
        click("Neprebrani 1")
        await("NEPREBRANI")
        awaitGone("Potrditev termina")
        // Only the seeded subjects are compared, so other texts do not matter. The unread filter
        // leaves just the wedding inquiry.
        assertEquals(listOf("Povpraševanje za poroko"), texts().filter { it in subjects })
    }

    @Test fun searchAndClear() {
        openMail()
        await("Rojstni dan v maju")
        field(0).performTextInput("fotokotiček")
        // Typed text must render white.
        assertEquals(Color.White, textColor(field(0)))
        // The IME action runs the search. fotokotiček hides the birthday thread and keeps the
        // wedding inquiry.
        field(0).performImeAction()
        awaitGone("Rojstni dan v maju")
        await("Povpraševanje za poroko")
        compose.onNodeWithContentDescription("Počisti").performClick()
        await("Rojstni dan v maju")
    }

    @Test fun pullToRefreshSyncsNewMail() {
        openMail()
        await("Povpraševanje za poroko")
        assertFalse("Vprašanje o terminu" in texts())
        // Swiping down on the first scrollable node starts a sync that brings in a third inbox
        // thread.
        compose.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown() }
        await("Vprašanje o terminu")
        await("Prejeto 3")
    }

    @Test fun openThreadMarksReadAndReply() {
        openMail()
        click("Povpraševanje za poroko")
        await("Hvala, ali je v ceno vključen tudi fotokotiček?")
        await("Janez Novak")
        // Opening the thread must clear its unread flag on the server, not only on screen.
        compose.waitUntil(10_000) { !server.mailThreads["mt1"]!!.unread }

        field(0).performTextInput("Da, fotokotiček je vključen.")
        click("Odgovori")
        await("Da, fotokotiček je vključen.")
        val last = server.mailThreads["mt1"]!!.messages.last()
        assertEquals("POSLANO", last.direction)
        assertEquals(listOf("janez.novak@gmail.com"), last.to)
        assertEquals(4, server.mailThreads["mt1"]!!.messages.size)
    }

    @Test fun writeNewMailToSeveralRecipients() {
        openMail()
        click("Napiši")
        await("Novo pismo")
        sheetField(0).performTextInput("nina")
        sheetField(1).performTextInput("Ponudba")
        sheetField(2).performTextInput("V priponki je ponudba.")
        (0..2).forEach { assertEquals(Color.White, textColor(sheetField(it))) }
        click("Pošlji")
        // With only nina in the field there is no valid recipient, so the send is refused.
        await("Vnesite vsaj enega prejemnika")

        // A comma-separated list gives two recipients, kept in the order typed.
        sheetField(0).performTextReplacement("nina@example.si, marko@firma.si")
        click("Pošlji")
        awaitGone("Novo pismo")
        val sent = server.mailThreads.values.single { it.subject == "Ponudba" }
        assertEquals(listOf("nina@example.si", "marko@firma.si"), sent.messages.single().to)
        // The sent folder count rises from 2 to 3.
        click("Poslano 3")
        await("Ponudba")
    }

    @Test fun mailPushOpensThread() {
        signedIn(STAFF)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("screen", "posta").putExtra("id", "mt2")
        // The screen=posta and id=mt2 extras open that thread's messages directly.
        start(intent)
        await("Bi lahko dobila ponudbo za 50. rojstni dan?")
    }

    /**
     * Subjects of the seeded threads, used to filter texts() in the folder test.
     */
    private val subjects = setOf("Povpraševanje za poroko", "Rojstni dan v maju", "Potrditev termina")
}
