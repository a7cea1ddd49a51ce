/*
 * These tests cover the team list under "Več" → "Moj tim" for two roles. An admin long-presses
 * Luka Novak to deactivate and then reactivate him, and each step is checked on screen and in the
 * stub's user u2. A staff member's long press must offer no "Deaktiviraj" action.
 */
package si.brarovel.app.tim

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import si.brarovel.app.AppTest

class TeamTest : AppTest() {
    private fun openTeam() {
        openFromMore("Moj tim")
        await("Luka Novak")
        await("Ana Kovač")
    }

    @Test fun adminDeactivatesAndActivatesAMember() {
        signedIn(ADMIN)
        start()
        openTeam()
        // A long press on a member opens the actions, which offer "Deaktiviraj" or "Aktiviraj"
        // depending on the member's state.
        await("Luka Novak").performTouchInput { longClick() }
        await("Deaktiviraj").performClick()
        await("Neaktiven")
        assertFalse(server.users["u2"]!!.isActive)

        await("Luka Novak").performTouchInput { longClick() }
        await("Aktiviraj").performClick()
        awaitGone("Neaktiven")
        assertTrue(server.users["u2"]!!.isActive)
    }

    @Test fun staffOnlySeesTheList() {
        signedIn(STAFF)
        start()
        openTeam()
        await("Ana Kovač").performTouchInput { longClick() }
        // Lets any menu the long press might open appear before the check.
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText("Deaktiviraj"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
    }
}
