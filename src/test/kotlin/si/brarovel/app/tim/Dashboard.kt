/*
 * These are navigation helpers for tests that extend AppTest. openFromMore and openFromMenu take
 * the dashboard's "Več" and menu routes to a module. awaitGone waits, up to 10 seconds, for a text
 * to leave the screen.
 */
package si.brarovel.app.tim

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import si.brarovel.app.AppTest

/** Dashboard → "Več" → [module]. */
fun AppTest.openFromMore(module: String) {
    await("Več")
    compose.onNodeWithText("Več").performClick()
    await(module).performScrollTo().performClick()
}

/** Dashboard → menu → [module]. */
fun AppTest.openFromMenu(module: String) {
    // Waits for the menu button, since the dashboard may not have been drawn yet; [0] takes the
    // first if there are several.
    compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Odpri meni")).fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodes(hasContentDescription("Odpri meni"))[0].performClick()
    await(module).performClick()
}

/** Waits until no node shows [text]. */
fun AppTest.awaitGone(text: String) = compose.waitUntil(10_000) {
    // The unmerged tree also counts texts merged into a parent node.
    compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
}
