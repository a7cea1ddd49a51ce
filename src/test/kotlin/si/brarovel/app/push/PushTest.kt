/*
 * Drives the push path under Robolectric: a message goes to PushService as Firebase Cloud
 * Messaging would deliver it, the posted notification is read back from the shadow
 * NotificationManager, and its content or action intent is replayed into MainActivity, either at
 * launch through start or into a running activity through tap. Device tokens are checked against
 * the server's pushDevices table as the session signs in and out. The update tests follow the APK
 * download through to the installer intent. Work the app posts to the main looper only runs while
 * until idles that looper, so waits on server tables and started activities go through it.
 */
package si.brarovel.app.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import si.brarovel.app.AppTest
import si.brarovel.app.MainActivity
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.push.PushManager
import si.brarovel.app.core.push.PushService
import si.brarovel.stub.apk
import si.brarovel.stub.latestRelease
import si.brarovel.stub.obj

class PushTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Keyed by device token, as devices["tok-1"] shows; being a getter, it re-reads the table on
     * every access.
     */
    private val devices get() = server.table<JsonObject>("pushDevices")
    /**
     * A getter, so each access takes the shadow of the current NotificationManager.
     */
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** What the cloud does: hands the service a message. */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(PushService::class.java)
            .onMessageReceived(RemoteMessage.Builder("brarovel@fcm").setMessageId("m${data.hashCode()}").setData(mapOf(*data)).build())

    /**
     * Requiring the Selected key limits the match to nodes that can be selected, so plain text
     * with the same title, such as a screen heading, never matches.
     */
    private fun tab(title: String) =
        SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected).let { hasText(title) and it }

    /**
     * Passes once any matching tab reports Selected as true; if none does within 10 seconds,
     * waitUntil throws and the test fails.
     */
    private fun selected(title: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(tab(title)).fetchSemanticsNodes()
            .any { it.config.getOrElse(SemanticsProperties.Selected) { false } }
    }

    /** A tap on a notification: the [intent] it opens reaches the running activity. */
    private fun tap(scenario: ActivityScenario<MainActivity>, intent: Intent) {
        // Delivers the intent through onNewIntent to the activity that is already running, unlike
        // start(intent), which launches the activity fresh with that intent.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
    }

    /** Waits for work that the app hands to the main thread (PushManager, AppUpdater), running its looper. */
    private fun until(condition: () -> Boolean) {
        // The deadline uses wall-clock time, so slow background work such as network calls counts
        // against the 20 seconds.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // On timeout, check throws IllegalStateException, and its message lists every text on
            // screen to show where the app stopped.
            check(System.currentTimeMillis() < end) { "Timed out; the screen shows ${texts()}" }
            // Runs every task queued on the main looper, so callbacks posted from background work
            // can execute before the condition is tested again.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            // The short pause gives background threads time to make progress between polls.
            Thread.sleep(20)
        }
    }

    /**
     * A token that arrives while signed out is not registered. After sign-in it is stored under
     * the user's id, a rotated token is added too, and signing out removes the current token's
     * row.
     */
    @Test fun deviceTokenFollowsTheSession() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(PushService::class.java)
        service.onNewToken("tok-1")
        // Nobody is signed in yet, so tok-1 must not have reached the server.
        assertTrue(devices.isEmpty())
        signedIn(STAFF)
        start()
        await("Dogodki")
        until { devices["tok-1"] != null }
        // toString of a JSON string primitive keeps its quotes, which is why the expected value is
        // escaped.
        assertEquals("\"u2\"", devices["tok-1"]!!["userId"].toString())
        service.onNewToken("tok-2")
        until { devices["tok-2"] != null }
        compose.onNodeWithContentDescription("Odpri meni").performClick()
        await("Odjava").performClick()
        // Signing out through the drawer must delete tok-2's row, the token current at that
        // moment.
        until { devices["tok-2"] == null }
    }

    @Test fun generalPushShowsAndTapOpensItsTarget() {
        signedIn(ADMIN)
        push("title" to "Nova pošta", "body" to "Od: Eva Zupan", "screen" to "posta", "id" to "t1")
        // single() also proves that the push produced exactly one notification.
        val n = manager.allNotifications.single()
        assertEquals("Nova pošta", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(PushManager.CHANNEL_GENERAL, n.channelId)
        // Cold start with the notification's intent; screen "posta" must land on the Pošta tab.
        val scenario = start(shadowOf(n.contentIntent).savedIntent)
        selected("Pošta")
        // Pairs each screen value a push can carry with the title expected after a tap. "inquiry"
        // opens the Rezervacije screen, not a tab, so the loop checks for its text instead of a
        // selected tab.
        val targets = listOf("chat" to "Klepet", "inquiry" to "Rezervacije", "marketing" to "Marketing", "booking" to "Dogodki")
        for ((screen, title) in targets) {
            // Every push reuses id "x1", so the posted notification is found by its distinct title
            // rather than by position.
            push("title" to "Obvestilo $screen", "body" to "…", "screen" to screen, "id" to "x1")
            val posted = manager.allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "Obvestilo $screen" }
            tap(scenario, shadowOf(posted.contentIntent).savedIntent)
            when (screen) {
                "inquiry" -> await("Rezervacije")
                else -> selected(title)
            }
        }
    }

    @Test fun reservationPushActionOpensTheDecisionAndDecidingEndsIt() {
        // i1 (seeded) waits for the admin's approval; the staff member has approved it already.
        signedIn(ADMIN)
        push("category" to "REZERVACIJA", "inquiryId" to "i1", "title" to "Rezervacija čaka potrditev", "body" to "Nina in Rok")
        // Reservation notifications are looked up by a tag built from the inquiry id, with
        // notification id 1, so there is one per inquiry.
        val n = manager.getNotification(PushManager.reservationTag("i1"), 1)
        assertEquals(PushManager.CHANNEL_RESERVATIONS, n.channelId)
        // The order matters: actions[0] is the approve action used below.
        assertEquals(listOf("Potrdi", "Zavrni"), n.actions.map { it.title.toString() })
        val approve = shadowOf(n.actions[0].actionIntent).savedIntent
        // The approve action is a deep link that carries both the inquiry id and the decision.
        assertEquals("brarovel://rezervacija?id=i1&odlocitev=potrdi", approve.data.toString())
        start(approve)
        await("Potrdiš rezervacijo?")
        // When the deep link already names the decision, the dialog offers only Potrdi; no Zavrni
        // button appears inside it.
        assertTrue(compose.onAllNodes(hasText("Zavrni") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isEmpty())
        compose.onNode(hasText("Potrdi") and hasAnyAncestor(isDialog())).performClick()
        await("Rezervacija potrjena.")
        // Deciding cancels the notification and writes POTRJENO as i1's status on the server.
        assertNull(manager.getNotification(PushManager.reservationTag("i1"), 1))
        assertEquals("\"POTRJENO\"", server.table<JsonObject>("inquiries")["i1"]!!["status"].toString())
    }

    /**
     * Here the signed-in staff member has already approved i1, so opening the notification reports
     * that and cancels it.
     */
    @Test fun reservationNoLongerWaitingLosesItsNotification() {
        signedIn(STAFF)
        push("category" to "REZERVACIJA", "inquiryId" to "i1", "title" to "Rezervacija čaka potrditev", "body" to "Nina in Rok")
        val n = manager.getNotification(PushManager.reservationTag("i1"), 1)
        start(shadowOf(n.contentIntent).savedIntent)
        await("To rezervacijo si že potrdil.")
        assertNull(manager.getNotification(PushManager.reservationTag("i1"), 1))
    }

    /**
     * When the reservation fails to load, the error shows and the notification stays posted, so it
     * can be opened again.
     */
    @Test fun aReservationThatCannotLoadKeepsItsNotification() {
        signedIn(ADMIN)
        push("category" to "REZERVACIJA", "inquiryId" to "i1", "title" to "Rezervacija čaka potrditev", "body" to "Nina in Rok")
        val n = manager.getNotification(PushManager.reservationTag("i1"), 1)
        val scenario = start()
        await("Dogodki")
        // Evicting pooled connections makes the next request open a new connection, which fails
        // now that the server is unreachable.
        server.reachable = false
        Api.http.connectionPool.evictAll()
        // Delivered to the running activity, so the screen handles a new intent rather than a
        // fresh launch.
        tap(scenario, shadowOf(n.contentIntent).savedIntent)
        await("Rezervacije ni bilo mogoče naložiti. Poskusi znova.")
        assertNotNull(manager.getNotification(PushManager.reservationTag("i1"), 1))
    }

    @Test fun updatePromptDownloadsAndHandsTheApkToTheInstaller() {
        // Version 1.0.5, build 6 is what the prompt below shows as "1.0.5 (6)".
        server.latestRelease = obj("version" to "1.0.5", "build" to 6)
        signedIn(ADMIN)
        start()
        await("Na voljo je nova različica 1.0.5 (6).")
        await("Posodobi").performClick()
        var started: Intent? = null
        // The download hands each step of progress to the main thread: keep its looper running.
        fun opened(action: String) = until {
            // nextStartedActivity removes each intent it returns and gives null when none is left,
            // which ends the sequence. Intents with other actions are consumed and dropped.
            started = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }
            started != null
        }
        // Without the install permission the settings open; once it is given, the panel above the bar installs.
        opened(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Checks that the Namesti panel sits above the bottom bar: its bottom edge must not pass
        // the top of the Koledar tab.
        assertTrue(await("Namesti").fetchSemanticsNode().boundsInRoot.bottom <= compose.onNode(tab("Koledar")).fetchSemanticsNode().boundsInRoot.top)
        await("Namesti").performClick()
        opened(Intent.ACTION_VIEW)
        val install = started!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared as a content URI under the app's file provider authority, and the
        // installer gets read access through the grant flag.
        assertEquals("si.brarovel.app.files", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The installed file must match the served bytes exactly, so a partial download fails
        // here.
        assertTrue(File(app.cacheDir, "posodobitev/brarovel.apk").readBytes().contentEquals(server.apk))
    }

    @Test fun failedUpdateDownloadShowsTheMessage() {
        // With no APK on the server, the download gets a 404, which the message below reports.
        server.apk = null
        signedIn(STAFF)
        // A push with screen "update" and a url opens the download directly, without the version
        // prompt.
        push("title" to "Nova različica", "body" to "Posodobi aplikacijo", "screen" to "update", "url" to "${server.webUrl}/android/brarovel.apk")
        start(shadowOf(manager.allNotifications.single().contentIntent).savedIntent)
        await("Prenos ni uspel: napaka 404")
        await("Poskusi znova")
    }
}
