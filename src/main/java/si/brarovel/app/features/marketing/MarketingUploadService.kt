/*
 * Runs a foreground service that uploads picked media for one booking, either in one request or in
 * numbered parts, and reports progress through MarketingUploadCenter and an ongoing notification.
 * start packs the booking id, vrsta and URIs into an intent. Each onStartCommand launches an IO
 * coroutine that first prepares every URI through MarketingPicker.load and then uploads the
 * prepared files one after another with uploadOne. A counter of running jobs, changed on the main
 * thread, stops the service only when the last job ends. onDestroy cancels any job still in
 * flight.
 */
package si.brarovel.app.features.marketing

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import si.brarovel.app.R
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage

/** Slovenian plural form of "file" for the given count. */
fun fileWord(count: Int): String = when {
    // 1 gives "datoteka", 2 to 4 give "datoteke", and 0 or 5 and up give "datotek"; for example, 3
    // gives "3 datoteke".
    count == 1 -> "datoteka"
    count in 2..4 -> "datoteke"
    else -> "datotek"
}

/**
 * Nalaga izbrane medije dogodka v ozadju (foreground service, vrsta dataSync), da se prenos ne
 * prekine, ko uporabnik zapusti aplikacijo. Napredek je v obvestilu kanala [CHANNEL_ID] in v
 * [MarketingUploadCenter].
 */
class MarketingUploadService : Service() {
    /**
     * SupervisorJob keeps one failing upload job from cancelling the others, and IO suits the
     * blocking file and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Runs in flight; changed only on the main thread, so a new start and the last finish don't race.
    private var running = 0
    /**
     * Last percent posted to the notification; -1 makes the first refresh always post. It is
     * volatile because refresh runs on IO threads.
     */
    @Volatile private var shownPercent = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Low importance keeps progress updates from making sound or popping up.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Nalaganje gradiva")
                .build(),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From Android Q on, the dataSync type is passed; on older versions the type is 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        // Every start calls startForeground at once, as a service launched through
        // startForegroundService must, even before any transfer exists.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), type)
        val bookingId = intent?.getStringExtra(EXTRA_BOOKING)
        // A missing intent or extra yields an empty list, so the job prepares and uploads nothing.
        val uris = intent?.let { IntentCompat.getParcelableArrayListExtra(it, EXTRA_URIS, Uri::class.java) }.orEmpty()
        // onStartCommand runs on the main thread, so this increment and the decrement below never
        // race.
        running += 1
        scope.launch {
            try {
                // Without a booking id the job does nothing, but the finally block still counts it
                // down.
                if (bookingId != null) upload(bookingId, intent?.getStringExtra(EXTRA_VRSTA), uris)
            } finally {
                withContext(Dispatchers.Main) {
                    running -= 1
                    // With two starts, the first job to finish drops the count to 1 and leaves the
                    // service running; only the last one removes the notification and stops.
                    if (running == 0) {
                        ServiceCompat.stopForeground(this@MarketingUploadService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        }
        // Not sticky: if the system kills the process, interrupted uploads are not restarted.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun upload(bookingId: String, vrsta: String?, uris: List<Uri>) {
        MarketingUploadCenter.clearErrors(bookingId)
        // Files are prepared in order, and Preparing shows i + 1 of the total. A file that fails
        // is recorded as a prepare error and dropped through null.
        val picked = uris.mapIndexedNotNull { i, uri ->
            MarketingUploadCenter.preparing[bookingId] = MarketingUploadCenter.Preparing(i + 1, uris.size)
            try {
                MarketingPicker.load(this, uri, i + 1)
            } catch (e: Exception) {
                MarketingUploadCenter.addPrepareError(bookingId, e.userMessage)
                null
            }
        }
        MarketingUploadCenter.preparing.remove(bookingId)
        // Only files that prepared are uploaded, one at a time.
        picked.forEach { uploadOne(bookingId, vrsta, it) }
    }

    private suspend fun uploadOne(bookingId: String, vrsta: String?, media: PickedMedia) {
        // The counter lives in the companion, so transfer ids stay unique across jobs and service
        // instances.
        val id = nextId.incrementAndGet()
        MarketingUploadCenter.begin(id, bookingId, media.fileName, media.size)
        refresh()
        val progress = { sent: Long -> MarketingUploadCenter.progress(id, sent); refresh() }
        try {
            val plan = MarketingUploader.prepare(bookingId, media, vrsta)
            when (plan) {
                is MarketingUploader.Plan.Single -> Api.upload(plan.ticket.uploadUrl, ProgressBody(this, media, progress))
                is MarketingUploader.Plan.Parts -> {
                    val start = plan.start
                    for (i in 0 until start.partCount) {
                        val part = i + 1
                        // With partSize 100 MB, size 250 MB and partCount 3, the offsets are 0,
                        // 100 and 200 MB, and the last length is min(100, 50) = 50 MB.
                        val offset = i * start.partSize
                        val length = minOf(start.partSize, media.size - offset)
                        // The start hands out the first URLs; later parts are signed one by one.
                        val url = start.urls.getOrNull(i)
                            ?: MarketingUploader.freshPartUrl(bookingId, plan.assetId, start.uploadId, part)
                        // PartBody reports bytes within its part, and adding offset turns that
                        // into bytes sent for the whole file.
                        Api.upload(url, PartBody(this, media, offset, length) { progress(offset + it) })
                    }
                    // Multipart needs complete after all parts; confirm below then runs for both
                    // plan kinds.
                    MarketingUploader.complete(bookingId, plan.assetId, start.uploadId)
                }
            }
            MarketingUploader.confirm(bookingId, plan.assetId)
            MarketingUploadCenter.finish(id, bookingId, null)
        } catch (e: CancellationException) {
            // Cancellation drops the transfer without counting it as an error or as completed,
            // then rethrows.
            MarketingUploadCenter.transfers.remove(id)
            throw e
        } catch (e: Exception) {
            MarketingUploadCenter.finish(id, bookingId, "${media.fileName}: ${e.userMessage}")
        } finally {
            // removeCopy runs after success, failure and cancellation alike.
            media.removeCopy()
            refresh()
        }
    }

    /** Posodobi obvestilo, kadar se odstotek spremeni. */
    private fun refresh() {
        // The notification is re-posted only when the whole-number percent changes, although
        // progress callbacks arrive every buffer.
        val percent = (MarketingUploadCenter.overall().second * 100).toInt()
        if (percent == shownPercent) return
        shownPercent = percent
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification())
    }

    private fun notification(): Notification {
        val (count, fraction) = MarketingUploadCenter.overall()
        // Percent is truncated. With no transfers yet, while files are still being prepared, the
        // bar is indeterminate and reads "Pripravljam …".
        val percent = (fraction * 100).toInt()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Nalaganje gradiva")
            .setContentText(if (count == 0) "Pripravljam …" else "$count ${fileWord(count)} · $percent %")
            .setProgress(100, percent, count == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "nalaganje"
        /**
         * Foreground start and refresh share this id, so they update a single notification.
         */
        const val NOTIFICATION_ID = 4100
        private const val EXTRA_BOOKING = "bookingId"
        private const val EXTRA_VRSTA = "vrsta"
        private const val EXTRA_URIS = "uris"
        private val nextId = AtomicInteger()

        /** Zažene nalaganje [uris] k dogodku [bookingId]; [vrsta] "montaza" za videe v pregled. */
        fun start(context: Context, bookingId: String, vrsta: String?, uris: List<Uri>) {
            val intent = Intent(context, MarketingUploadService::class.java)
                .putExtra(EXTRA_BOOKING, bookingId)
                .putExtra(EXTRA_VRSTA, vrsta)
                .putParcelableArrayListExtra(EXTRA_URIS, ArrayList(uris))
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
