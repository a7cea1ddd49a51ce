package si.brarovel.app

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.performClick
import org.junit.Test
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.storage.SecureStore
import si.brarovel.app.core.ui.SL

class AppStartTest : AppTest() {
    @Test fun startsWithLocaleStoreAndChannelsThenShowsTheGuestShell() {
        start()
        await("Domov")
        assertEquals(SL.locale, Locale.getDefault())
        val notifications = ApplicationProvider.getApplicationContext<BraroVelApp>()
            .getSystemService(NotificationManager::class.java)!!
        assertNotNull(notifications.getNotificationChannel("obvestila"))
        assertTrue(Session.state is Session.State.SignedOut)
        assertTrue("no /auth/me without a token", server.log.none { it.endsWith("/auth/me") })
    }

    @Test fun restoresAStoredSession() {
        signedIn(CUSTOMER)
        start()
        compose.waitUntil(10_000) { Session.state is Session.State.SignedIn }
        assertEquals("Maja Horvat", Session.user?.name)
    }

    @Test fun aRefusedTokenSignsOutAndIsDropped() {
        SecureStore.set("accessToken", "zavrnjen")
        start()
        compose.waitUntil(10_000) { Session.state is Session.State.SignedOut }
        assertNull(SecureStore.get("accessToken"))
    }

    @Test fun anUnreachableServerKeepsTheTokenAndOffersToTryAgain() {
        signedIn(CUSTOMER)
        server.reachable = false
        Api.http.connectionPool.evictAll()
        start()
        await("Ni povezave s strežnikom", substring = true)
        assertNotNull(SecureStore.get("accessToken"))
        server.reachable = true
        await("Poskusi znova").performClick()
        compose.waitUntil(10_000) { Session.state is Session.State.SignedIn }
    }
}
