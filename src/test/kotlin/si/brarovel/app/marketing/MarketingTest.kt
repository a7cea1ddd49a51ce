/*
 * Drives the marketing screens of MainActivity under Robolectric against the stub server. Each
 * test seeds past bookings and confirmed media assets into the server's tables, signs in as admin
 * and opens the Marketing module from the drawer. It then checks both what the UI lists and what
 * the server holds afterwards. The upload test also answers the app's gallery request with two
 * picks and runs the upload service the app asked for. It uses the TestMedia provider to hold the
 * video read part-way, so the progress notification can be inspected while the upload is still
 * running.
 */
package si.brarovel.app.marketing

import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import si.brarovel.app.AppTest
import si.brarovel.app.MainActivity
import si.brarovel.app.features.marketing.MarketingState
import si.brarovel.app.features.marketing.MarketingUploadService
import si.brarovel.app.tim.awaitGone
import si.brarovel.stub.MarketingAsset
import si.brarovel.stub.StubServer
import si.brarovel.stub.marketingAssets
import si.brarovel.stub.obj

// A common phone screen, so the cards fit.
@Config(qualifiers = "w411dp-h891dp")
class MarketingTest : AppTest() {
    // The list's search and filter belong to the signed-in user for the whole run; each test starts clean.
    @Before fun freshMarketingState() { MarketingState.owner = null }

    /**
     * Seeds a booking dated daysAgo days before today with status IZVEDENO, so it shows as a past
     * event. The client id is built from the booking id, so mk1 gives c-mk1.
     */
    private fun pastEvent(id: String, name: String, daysAgo: Long, venue: String) {
        server.table<JsonObject>("bookings")[id] = obj(
            "id" to id, "eventDate" to LocalDate.now().minusDays(daysAgo), "eventType" to "POROKA",
            "status" to "IZVEDENO", "client" to obj("id" to "c-$id", "name" to name), "venue" to venue,
        )
    }

    /**
     * Stores a confirmed three-byte asset for bookingId, uploaded by the stub's admin user under a
     * fresh server id. It returns the asset so tests can compare its id and stored URL. vrsta
     * stays null for ordinary footage and is set to montaza for edited videos.
     */
    private fun file(bookingId: String, name: String, mime: String, vrsta: String? = null) =
        MarketingAsset(
            server.newId("m"), bookingId, name, mime, 3, vrsta, server.users.getValue(StubServer.ADMIN_ID),
            server.newUpload().apply { bytes = byteArrayOf(1, 2, 3); contentType = mime }, confirmed = true,
        ).also { server.marketingAssets[it.id] = it }

    /**
     * Signs in as admin before start(), then opens the drawer and its Marketing entry. The
     * scenario is returned for tests that need the activity.
     */
    private fun openMarketing(): ActivityScenario<MainActivity> {
        signedIn(ADMIN)
        return start().also {
            compose.onNodeWithContentDescription("Odpri meni").performClick()
            await("Marketing").performClick()
        }
    }

    /**
     * Opens the event card by the client's name, then waits for Posnetki to show that the event
     * screen has loaded.
     */
    private fun openEvent(name: String): ActivityScenario<MainActivity> =
        openMarketing().also {
            await(name).performClick()
            await("Posnetki")
        }

    @Test fun pastEventsSearchAndVideoFilter() {
        pastEvent("mk1", "Nina Zupan", 10, "Grad Snežnik")
        pastEvent("mk2", "Tim Kralj", 30, "Hotel Bled")
        file("mk1", "prvi-ples.mp4", "video/mp4")
        openMarketing()
        await("Nina Zupan")
        await("Tim Kralj")

        // Typing bled hides Nina Zupan, whose venue is Grad Snežnik, and keeps Tim Kralj at Hotel
        // Bled. So the search matches the venue and ignores letter case.
        compose.onNode(hasSetTextAction()).performTextInput("bled")
        compose.waitUntil { "Nina Zupan" !in texts() }
        assertTrue("Tim Kralj" in texts())

        // performTextInput adds to the text already in the field, so the query becomes bledxyz.
        // That matches no event and brings up the empty-search message.
        compose.onNode(hasSetTextAction()).performTextInput("xyz")
        await("Za to iskanje ni dogodka.")
    }

    @Test fun videoFilterAsksTheServerForEventsWithMedia() {
        pastEvent("mk1", "Nina Zupan", 10, "Grad Snežnik")
        pastEvent("mk2", "Tim Kralj", 30, "Hotel Bled")
        file("mk1", "prvi-ples.mp4", "video/mp4")
        openMarketing()
        await("Tim Kralj")
        // Only mk1 has a file, so after the filter Tim Kralj must drop out while Nina Zupan stays.
        // The longer wait allows for the request to the server.
        await("Z videi").performClick()
        compose.waitUntil(10_000) { "Tim Kralj" !in texts() }
        assertTrue("Nina Zupan" in texts())
    }

    @Test fun eventFilesAndReviewTab() {
        pastEvent("mk1", "Nina Zupan", 10, "Grad Snežnik")
        file("mk1", "prvi-ples.mp4", "video/mp4")
        file("mk1", "montaza-v1.mp4", "video/mp4", vrsta = "montaza")
        openEvent("Nina Zupan")
        await("prvi-ples.mp4")
        // Footage without a vrsta shows on the default tab, while the montaza file is held back
        // for review.
        assertFalse("montaza-v1.mp4" in texts())

        // The tab label counts the one montaza file. On that tab the upload button for the edited
        // video appears and plain footage is gone.
        await("Za pregled (1)").performClick()
        await("montaza-v1.mp4")
        await("Naloži zmontiran video")
        assertFalse("prvi-ples.mp4" in texts())
    }

    @Test fun uploadsPhotoInOnePutAndLargeVideoInPartsWithProgressNotification() {
        pastEvent("mk1", "Nina Zupan", 10, "Grad Snežnik")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A 40,000-byte photo, which the test later expects to be stored without upload parts.
        val photo = File.createTempFile("slika", ".jpg").apply { writeBytes(ByteArray(40_000) { it.toByte() }) }
        val video = File.createTempFile("video", ".mp4").apply {
            // 24 MiB plus one byte, so the length is not a whole number of MiB. The test later
            // expects three parts and every byte stored.
            outputStream().use { out -> repeat(24) { out.write(ByteArray(1024 * 1024) { 7 }) }; out.write(1) }
        }
        // The file map must be set before the provider is registered and used, since every
        // provider call looks names up in it.
        TestMedia.files = mapOf("slika.jpg" to (photo to "image/jpeg"), "poroka.mp4" to (video to "video/mp4"))
        Robolectric.setupContentProvider(TestMedia::class.java, TestMedia.AUTHORITY)
        val scenario = openEvent("Nina Zupan")
        await("Naloži").performClick()
        compose.waitForIdle()

        // The gallery hands back both picks.
        val picks = Intent().apply {
            clipData = ClipData.newRawUri(null, TestMedia.uri("slika.jpg")).apply { addItem(ClipData.Item(TestMedia.uri("poroka.mp4"))) }
        }
        // Answers the activity's pending picker request with the two picks, as the gallery would.
        scenario.onActivity { a ->
            val shadow = shadowOf(a)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, picks)
        }
        // Android starts the service the app asked for.
        val started = shadowOf(app).nextStartedService
        assertEquals(MarketingUploadService::class.java.name, started.component!!.className)
        // Robolectric only records the service start, so the test builds the service from that
        // same intent and runs onCreate and onStartCommand itself.
        val service = Robolectric.buildService(MarketingUploadService::class.java, started).create().startCommand(0, 1).get()

        // The second part of the video waits until the notification has been read.
        val reached = TestMedia.secondPartReached.await(60, TimeUnit.SECONDS)
        assertTrue(reached)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val shown = shadowOf(nm).getNotification(MarketingUploadService.NOTIFICATION_ID)
        assertEquals(MarketingUploadService.CHANNEL_ID, shown.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(MarketingUploadService.CHANNEL_ID).importance)
        assertEquals(41, shown.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals("1 datoteka · 41 %", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Lets the held read continue so the upload can finish.
        TestMedia.release.countDown()

        await("poroka.mp4", timeout = 60_000)
        // The photo is stored under a name starting with slika-, not under its gallery name.
        await("slika-", substring = true)
        val assets = server.marketingAssets.values
        // A null uploadId marks the photo as sent without upload parts. The video keeps three
        // parts whose stored bytes add up to the file's length.
        assertNull(assets.single { it.fileName.startsWith("slika-") }.uploadId)
        val large = assets.single { it.fileName == "poroka.mp4" }
        assertEquals(3, large.parts.size)
        assertEquals(video.length(), large.stored.bytes!!.size.toLong())
        // The service must leave the foreground once both files are done.
        compose.waitUntil(10_000) { shadowOf(service).isForegroundStopped }
    }

    @Test fun downloadsAllFilesToThePhone() {
        pastEvent("mk1", "Nina Zupan", 10, "Grad Snežnik")
        val a = file("mk1", "prvi-ples.mp4", "video/mp4")
        val b = file("mk1", "torta.jpg", "image/jpeg")
        openEvent("Nina Zupan")
        // The button label carries the file count, here two. The substring match ignores the rest
        // of the label.
        await("Prenesi vse (2", substring = true).performClick()
        await("Prenos teče", substring = true)
        val dm = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(DownloadManager::class.java)!!
        // Reads the URI of every request in DownloadManager's queue.
        val urls = dm.query(DownloadManager.Query()).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))) }
        }
        // The set comparison proves both stored URLs were queued, and the size check below adds
        // that neither was queued twice.
        assertEquals(setOf(a.stored.url, b.stored.url), urls.toSet())
        assertEquals(2, urls.size)
    }

    @Test fun deletesAFile() {
        pastEvent("mk1", "Nina Zupan", 10, "Grad Snežnik")
        val a = file("mk1", "prvi-ples.mp4", "video/mp4")
        openEvent("Nina Zupan")
        await("prvi-ples.mp4")
        // The trash icon is found by content description. The confirming dialog button is then
        // matched by its text, so the icon is not clicked again.
        compose.onNodeWithContentDescription("Izbriši").performClick()
        await("Izbrišem datoteko?")
        compose.onNode(hasText("Izbriši")).performClick()
        awaitGone("prvi-ples.mp4")
        // Removal on the server is checked, not only in the list.
        assertFalse(a.id in server.marketingAssets)
    }

    @Test fun marketingPushOpensTheEventForReview() {
        pastEvent("mk1", "Nina Zupan", 10, "Grad Snežnik")
        file("mk1", "montaza-v1.mp4", "video/mp4", vrsta = "montaza")
        signedIn(ADMIN)
        // The screen=marketing and id=mk1 extras stand for a tapped push. The event opens straight
        // on the review content without clicking the tab.
        val push = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("screen", "marketing").putExtra("id", "mk1")
        start(push)
        await("montaza-v1.mp4")
        await("Naloži zmontiran video")
    }

    /** A gallery: two files with their types and sizes; the video's second part waits for [release]. */
    class TestMedia : ContentProvider() {
        override fun onCreate() = true
        /**
         * Unknown names get a null type. query and openFile use getValue, so they throw for a name
         * that is not in files.
         */
        override fun getType(uri: Uri) = files[uri.lastPathSegment]?.second
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                // Answers with one row, the last path segment as display name and the file's
                // length in bytes as size, whatever projection is asked for.
                addRow(arrayOf(uri.lastPathSegment, files.getValue(uri.lastPathSegment!!).first.length()))
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Counts opens of the video only. The second open counts down secondPartReached and
            // then waits up to 60 seconds for release before the file is handed out. Later opens
            // pass straight through, and the count is never reset.
            if (uri.lastPathSegment == "poroka.mp4" && videoOpens.incrementAndGet() == 2) {
                secondPartReached.countDown()
                release.await(60, TimeUnit.SECONDS)
            }
            return ParcelFileDescriptor.open(files.getValue(uri.lastPathSegment!!).first, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            const val AUTHORITY = "si.brarovel.test.media"
            /**
             * The last path segment of the built URI is the key into files.
             */
            fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
            /**
             * Maps a display name to the file on disk and its MIME type.
             */
            var files: Map<String, Pair<File, String>> = emptyMap()
            /**
             * The counter and both one-shot latches live in the companion, so every provider
             * instance shares them. The atomic counter stays correct if opens come from other
             * threads while the test thread waits.
             */
            val videoOpens = AtomicInteger()
            val secondPartReached = CountDownLatch(1)
            val release = CountDownLatch(1)
        }
    }
}
