/*
 * Adds a vendor through the admin's Ponudniki form. It checks both the directory labels and the
 * record written to the stub's vendors table.
 */
package si.brarovel.app.ponudniki

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import si.brarovel.app.AppTest
import si.brarovel.app.tim.awaitGone
import si.brarovel.app.tim.openFromMenu
import si.brarovel.stub.obj

class VendorsTest : AppTest() {
    /**
     * A getter, so each use reads the server's current table.
     */
    private val vendors get() = server.table<JsonObject>("vendors")

    @Test fun directoryAndAddAVendor() {
        // isActive false should show as Skrit and status NOV as Nov, beside the category label
        // Fotograf.
        vendors["v1"] = obj(
            "id" to "v1", "name" to "Foto Zrnec", "category" to "FOTOGRAF", "city" to "Kranj",
            "isRecommended" to true, "isActive" to false, "status" to "NOV",
        )
        signedIn(ADMIN)
        start()
        openFromMenu("Ponudniki")
        await("Foto Zrnec")
        await("Fotograf")
        await("Skrit")
        await("Nov")

        await("Dodaj ponudnika").performClick()
        await("Nov ponudnik")
        val fields = compose.onAllNodes(hasSetTextAction())
        // The list's add button has the same text, so the last clickable match is taken as the
        // form's save button.
        val save = compose.onAllNodes(hasText("Dodaj ponudnika") and hasClickAction()).onLast()
        // Name first: one letter is not enough.
        fields[0].performTextInput("G")
        // The button stays disabled while the name is one letter. Adding rad Otočec makes it Grad
        // Otočec and enables it.
        save.assertIsNotEnabled()
        fields[0].performTextInput("rad Otočec")
        save.assertIsEnabled()
        // Fields: name, instagram, website, city, e-mail, ...
        fields[4].performTextInput("info@grad")
        save.performScrollTo().performClick()
        // info@grad is rejected on save with the invalid e-mail message.
        await("Neveljaven e-naslov")
        fields[4].performTextReplacement("info@grad-otocec.si")
        // The save button may be below the visible part of the form, so it is scrolled into view
        // before each click.
        save.performScrollTo().performClick()

        awaitGone("Nov ponudnik")
        await("Grad Otočec")
        await("Lokacija")
        val added = vendors.values.single { it["name"] == JsonPrimitive("Grad Otočec") }
        // No category was picked, so the saved vendor gets LOKACIJA, shown in the list as
        // Lokacija.
        assertEquals(JsonPrimitive("LOKACIJA"), added["category"])
        assertEquals(JsonPrimitive("info@grad-otocec.si"), added["email"])
    }
}
