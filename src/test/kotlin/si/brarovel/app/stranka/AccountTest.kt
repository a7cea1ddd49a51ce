/*
 * Covers sign-in, registration, profile autosave, password change, account deletion and sign-out
 * through the Račun tab and the team shell. Each test starts signed out, and the helpers find text
 * fields by their order on screen and buttons by label, so every field index depends on the layout
 * of the screen at hand. Results are checked on both sides: Session.user and the stored
 * accessToken in the app, and the user record on the server.
 */
package si.brarovel.app.stranka

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import si.brarovel.app.AppTest
import si.brarovel.app.MainActivity
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.storage.SecureStore

class AccountTest : AppTest() {
    /**
     * Session is shared across tests, so signing out first keeps a user from an earlier test from
     * carrying over.
     */
    @Before fun signedOutAtStart() = runBlocking { Session.signOut() }

    private fun tab(title: String) =
        compose.onNode(hasText(title) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

    /** Clicks the button (or link) labelled [text], waiting for it first. */
    private fun click(text: String) {
        // Waits for a clickable node with exactly this text. If several match, the first one found
        // is used.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        // Outside a scrolling page (bar, drawer, dialog) there is nothing to scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** The [index]-th text field on the screen, top to bottom. */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index].performScrollTo()

    /**
     * Returns the scenario so a test can inspect the activities it started.
     */
    private fun openAccountTab(): ActivityScenario<MainActivity> {
        val scenario = start()
        await("Račun")
        tab("Račun").performClick()
        return scenario
    }

    /**
     * Trenutno geslo is the label awaited as the sign that the profile page has loaded.
     */
    private fun openProfile(email: String) {
        signedIn(email)
        openAccountTab()
        await("Trenutno geslo")
    }

    /** Signs in from the Račun tab (signing in or out starts the shell again on Domov). */
    private fun signIn(email: String, password: String) {
        // The first two text fields of the sign-in form are email and password, in that order.
        tab("Račun").performClick()
        await("Dobrodošli nazaj")
        field(0).performTextReplacement(email)
        field(1).performTextReplacement(password)
        click("Prijava")
    }

    private fun awaitCondition(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    @Test fun customerSignsInAndTeamGetsDashboard() {
        start()
        signIn(CUSTOMER, "stranka1234")
        await("Klepet")
        tab("Račun").performClick()
        await(CUSTOMER)
        // The name comes from the user record on the server, not from anything typed in this test.
        assertEquals("Maja Horvat", Session.user?.name)
        click("Odjava")
        signIn(STAFF, "ekipa1234")
        await("Dogodki")
        await("Več")
    }

    /**
     * A wrong password shows the server's message and leaves no user and no stored token.
     */
    @Test fun wrongPasswordShowsServerMessageAndStaysSignedOut() {
        start()
        signIn(CUSTOMER, "napacno")
        await("Napačen e-naslov ali geslo.")
        assertNull(Session.user)
        assertNull(SecureStore.get("accessToken"))
    }

    @Test fun registerCustomerSignsInAtOnce() {
        openAccountTab()
        click("Nimate računa? Registracija")
        await("Nov račun")
        // The registration inputs start at index 2, so two text fields come before them on this
        // screen. The indexes used are 2 for name, 3 for email, 4 for phone, 5 for password and 6
        // for the repeated password.
        field(2).performTextInput("Nina Kralj")
        field(3).performTextInput("nina@example.si")
        field(4).performTextInput("041 555 555")
        field(5).performTextInput("geslo1234")
        field(6).performTextInput("geslo1235")
        // The mismatch message appears while typing and goes away once the two passwords match,
        // without submitting.
        await("Gesli se ne ujemata.")
        field(6).performTextReplacement("geslo1234")
        assertFalse("Gesli se ne ujemata." in texts())
        click("Registracija")
        // Registration signs the new user in at once; no separate sign-in step follows.
        awaitCondition { Session.user?.email == "nina@example.si" }
        tab("Račun").performClick()
        await("Nina Kralj")
        val user = server.userByEmail("nina@example.si")!!
        assertEquals("041 555 555", user.phone)
        assertNotNull(SecureStore.get("accessToken"))
    }

    /**
     * The phone field is left empty, and the server's duplicate-email message is what stops
     * registration.
     */
    @Test fun registerWithTakenEmailShowsServerMessage() {
        openAccountTab()
        click("Nimate računa? Registracija")
        await("Nov račun")
        field(2).performTextInput("Maja Druga")
        field(3).performTextInput(CUSTOMER)
        field(5).performTextInput("geslo1234")
        field(6).performTextInput("geslo1234")
        click("Registracija")
        await("Račun s tem e-naslovom že obstaja")
        assertNull(Session.user)
    }

    @Test fun forgotPasswordAndPrivacyOpenTheirPages() {
        val scenario = openAccountTab()
        click("Pozabljeno geslo?")
        // Each link opens a page under the server's web URL as a started activity, which
        // nextStartedActivity takes off the queue.
        scenario.onActivity { assertEquals(server.webUrl + "/pozabljeno-geslo", shadowOf(it).nextStartedActivity.dataString) }
        click("Nimate računa? Registracija")
        // The link is a clickable part of the consent text.
        await("politiki zasebnosti", substring = true).performScrollTo()
        // In the unmerged tree the link is its own clickable child of the consent text, so it can
        // be clicked apart from the rest of the sentence.
        compose.onNode(hasClickAction() and hasParent(hasText("politiki zasebnosti", substring = true)), useUnmergedTree = true)
            .performClick()
        scenario.onActivity { assertEquals(server.webUrl + "/zasebnost", shadowOf(it).nextStartedActivity.dataString) }
    }

    /**
     * No save button is pressed: the edits alone must reach the server. Clearing the phone stores
     * null, not an empty string.
     */
    @Test fun profileAutosavesNameAndPhone() {
        openProfile(CUSTOMER)
        field(0).performTextReplacement("Maja Novak")
        field(1).performTextReplacement("")
        awaitCondition { server.userByEmail(CUSTOMER)!!.let { it.name == "Maja Novak" && it.phone == null } }
        // The header card shows the signed-in user's new name.
        awaitCondition {
            compose.onAllNodes(hasText("Maja Novak") and !hasSetTextAction(), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("Maja Novak", Session.user?.name)
    }

    @Test fun changedPasswordWorksAtNextSignIn() {
        openProfile(CUSTOMER)
        // On the profile, fields 2 and 3 are the current and the new password; fields 0 and 1 hold
        // the name and phone.
        field(2).performTextInput("napacno")
        field(3).performTextInput("novogeslo1")
        click("Zamenjaj geslo")
        await("Trenutno geslo ni pravilno")
        field(2).performTextReplacement("stranka1234")
        click("Zamenjaj geslo")
        await("Geslo je zamenjano.")
        click("Odjava")
        // The old password must now fail and the new one succeed, which proves the change reached
        // the server.
        signIn(CUSTOMER, "stranka1234")
        await("Napačen e-naslov ali geslo.")
        signIn(CUSTOMER, "novogeslo1")
        awaitCondition { Session.user != null }
        assertEquals(CUSTOMER, Session.user?.email)
    }

    @Test fun deletionRequestShowsPendingAndCanBeCancelled() {
        openProfile(CUSTOMER)
        // Field 4 is the password that confirms deletion; the first attempt is wrong and must
        // leave deletionRequestedAt unset.
        field(4).performTextInput("napacno")
        click("Izbriši račun")
        click("Izbriši")
        await("Napačno geslo")
        assertNull(server.userByEmail(CUSTOMER)!!.deletionRequestedAt)

        field(4).performTextReplacement("stranka1234")
        click("Izbriši račun")
        click("Izbriši")
        // The request ends the session; signing in again shows the pending deletion.
        awaitCondition { Session.user == null }
        // The request sets deleteAfter on the server, and signing in is still allowed while
        // deletion is pending.
        assertNotNull(server.userByEmail(CUSTOMER)!!.deleteAfter)
        signIn(CUSTOMER, "stranka1234")
        await("Klepet")
        tab("Račun").performClick()
        await("Račun se briše", substring = true)
        click("Prekliči izbris")
        await("Potrdite z geslom")
        // Cancelling clears the request on the server and the awaiting flag on the signed-in user.
        assertNull(server.userByEmail(CUSTOMER)!!.deletionRequestedAt)
        assertFalse(Session.user!!.isAwaitingDeletion)
    }

    @Test fun signOutFromTeamProfileAndFromDrawer() {
        signedIn(STAFF)
        // use closes the first scenario before the second start, so only one activity is running
        // during the drawer half.
        start().use {
        await("Več")
        tab("Več").performClick()
        click("Moj profil")
        await(STAFF)
        click("Odjava")
        await("Domov")
        assertNull(Session.user)
        assertNull(SecureStore.get("accessToken"))
        }

        signedIn(ADMIN)
        start()
        await("Dogodki")
        compose.onNodeWithContentDescription("Odpri meni").performClick()
        click("Odjava")
        await("Domov")
        assertNull(Session.user)
        assertNull(SecureStore.get("accessToken"))
    }
}
