/*
 * Opens the Ponudba and Photobooth modules from Več as admin and waits for the package price list
 * and the photobooth backgrounds, including inactive and hidden entries.
 */
package si.brarovel.app.ponudba

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import si.brarovel.app.AppTest
import si.brarovel.app.tim.openFromMore

class PackagesAndPhotoboothTest : AppTest() {
    @Test fun packagesPriceList() {
        signedIn(ADMIN)
        start()
        openFromMore("Ponudba")
        await("Poročni paket")
        await("Ozvočenje in osvetlitev")
        // Seasons show their day-and-month range next to their name.
        await("Glavna sezona · 1. 5.–30. 9.")
        await("Stari paket")
        await("Neaktiven")
    }

    @Test fun photoboothBackgrounds() {
        signedIn(ADMIN)
        start()
        openFromMore("Photobooth")
        await("Zlati konfeti")
        await("Cvetlična stena")
        await("Neon")
        await("Skrito")
    }
}
