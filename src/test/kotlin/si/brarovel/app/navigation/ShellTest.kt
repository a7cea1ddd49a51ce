/*
 * Checks the app shell for each role: which bottom bar tabs guests, customers, staff and admins
 * get and which one is selected, and which entries the drawer offers. It also covers moving
 * between screens through bar tabs, the Več screen, customer preview and sign-out. Each test signs
 * in, or stays a guest, before calling start().
 */
package si.brarovel.app.navigation

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import si.brarovel.app.AppTest
import si.brarovel.app.features.koledar.MonthCursor
import si.brarovel.app.tim.awaitGone
import si.brarovel.app.tim.openFromMenu

class ShellTest : AppTest() {
    /** The bar item (tab) called [title]. */
    private fun tab(title: String) =
        compose.onNode(hasText(title) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

    @Test fun guestSeesCustomerShellAndMovesBetweenTabs() {
        start()
        await("Domov")
        tab("Domov").assertIsSelected()
        listOf("Rezervacija", "Moji dogodki", "Račun").forEach { await(it) }
        // Guests get no chat tab, unlike the signed-in customer in the next test.
        assertFalse("Klepet" in texts())
        tab("Moji dogodki").performClick()
        tab("Moji dogodki").assertIsSelected()
        tab("Račun").performClick()
        tab("Račun").assertIsSelected()
    }

    @Test fun customerSeesCustomerShellWithChat() {
        signedIn(CUSTOMER)
        start()
        await("Klepet")
        tab("Domov").assertIsSelected()
        compose.onNodeWithContentDescription("Obvestila").assertExists()
        // The Več tab that staff get is absent for customers.
        assertFalse("Več" in texts())
    }

    @Test fun staffSeesDashboardTabsAndDrawer() {
        signedIn(STAFF)
        start()
        await("Dogodki")
        listOf("Koledar", "Pošta", "Klepet", "Več").forEach { await(it) }
        compose.onNodeWithContentDescription("Odpri meni").performClick()
        listOf("Ponudniki", "Stranke", "Pogled stranke", "Odjava").forEach { await(it) }
        // Finance and Marketing are missing for staff, while the next test finds both for an
        // admin.
        assertFalse("Finance" in texts() || "Marketing" in texts())
    }

    @Test fun adminDrawerHoldsAdminModules() {
        signedIn(ADMIN)
        start()
        await("Dogodki")
        compose.onNodeWithContentDescription("Odpri meni").performClick()
        await("Finance")
        await("Marketing")
    }

    @Test fun userWithoutSectionsSeesPendingNote() {
        // The customer's sections are cleared on the server before sign-in, which should bring up
        // the pending-approval note, drawn in white text.
        server.userByEmail(CUSTOMER)!!.sections = emptyList()
        signedIn(CUSTOMER)
        start()
        assertEquals(Color.White, textColor(await("Račun čaka na odobritev")))
    }

    @Test fun barTabLeavesTheDrawerModule() {
        signedIn(ADMIN)
        start()
        openFromMenu("Stranke")
        await("Iskanje po imenu, e-pošti, telefonu")
        tab("Koledar").performClick()
        // The current month's title shows that the calendar opened. The customer search field must
        // then be gone, so the bar tab replaced the drawer module.
        await(MonthCursor.now().title)
        awaitGone("Iskanje po imenu, e-pošti, telefonu")
    }

    @Test fun teamSwitchesToCustomerPreviewAndBack() {
        signedIn(STAFF)
        start()
        await("Dogodki")
        compose.onNodeWithContentDescription("Odpri meni").performClick()
        await("Pogled stranke").performClick()
        await("Gledate kot stranka")
        await("Domov")
        // The preview banner's back control is matched by its text here, while the next test finds
        // a back arrow by content description.
        compose.onNodeWithText("Nazaj").performClick()
        await("Dogodki")
        assertFalse("Gledate kot stranka" in texts())
    }

    @Test fun moreScreenOpensModulesOutsideTheBar() {
        signedIn(STAFF)
        start()
        await("Več").performClick()
        await("Moj profil")
        await("Rezervacije").performClick()
        compose.onNodeWithContentDescription("Nazaj").assertExists()
    }

    @Test fun signOutFromDrawerShowsGuestShell() {
        signedIn(STAFF)
        start()
        await("Dogodki")
        compose.onNodeWithContentDescription("Odpri meni").performClick()
        await("Odjava").performClick()
        // Domov and Rezervacija are guest tabs, so after sign-out the shell is the guest one
        // again.
        await("Domov")
        await("Rezervacija")
    }
}
