package si.brarovel.app.navigation

import org.junit.Test
import si.brarovel.app.AppTest

class ShellTest : AppTest() {
    @Test fun guestSeesCustomerShell() {
        start()
        await("Domov")
        await("Rezervacija")
        await("Moji dogodki")
        await("Račun")
    }
}
