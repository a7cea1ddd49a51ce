package si.brarovel.app.core.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import si.brarovel.app.BuildConfig
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body

/**
 * Android potisna obvestila — FCM (Firebase Cloud Messaging).
 *
 * Žeton naprave se registrira na poti `/notifications/devices`
 * (`platform: "android"`).
 */
object PushManager {
    private const val TAG = "PushManager"

    const val CHANNEL_RESERVATIONS = "rezervacije"   // rezervacije, ki čakajo potrditev
    const val CHANNEL_GENERAL = "obvestila"          // sporočila, pošta, vprašalniki, dogodki

    private lateinit var appContext: Context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var pendingToken: String? = null
    private var deviceToken: String? = null

    /**
     * Must run before any other member, because they read appContext.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        createChannels()
    }

    /**
     * Any exception, including appContext not being set yet, counts as unavailable.
     */
    private val available: Boolean get() = runCatching { FirebaseApp.getApps(appContext).isNotEmpty() }.getOrDefault(false)

    /** Ustvari kanala za splošna obvestila in za rezervacije. */
    private fun createChannels() {
        val manager = appContext.getSystemService(NotificationManager::class.java)!!
        NotificationChannel(
            CHANNEL_GENERAL, "Obvestila", NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Sporočila, pošta, vprašalniki in dogodki"
            manager.createNotificationChannel(this)
        }
        NotificationChannel(
            CHANNEL_RESERVATIONS, "Rezervacije v potrjevanju", NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Plačane rezervacije, ki čakajo tvojo potrditev"
            manager.createNotificationChannel(this)
        }
    }

    fun hasPermission(): Boolean {
        // Below API 33, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        return true
    }

    /** Če je dovoljenje dano in je Firebase na voljo, pridobi trenutni žeton in ga pošlje strežniku. */
    suspend fun registerIfAuthorized() {
        if (!hasPermission() || !available) return
        // If fetching fails, this falls back to the token from didRegister or from a failed send.
        val token = fetchToken() ?: pendingToken ?: return
        send(token)
    }

    /** Pridobi trenutni FCM žeton naprave; ob napaki vrne null. */
    private suspend fun fetchToken(): String? = suspendCancellableCoroutine { cont ->
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { Log.w(TAG, "FCM žetona ni: ${it.message}"); cont.resume(null) }
        } catch (e: Exception) {
            // getInstance throws when Firebase is not initialised. Resuming with null lets the
            // caller use pendingToken.
            cont.resume(null)
        }
    }

    /** Shrani nov žeton in ga v ozadju pošlje strežniku. */
    fun didRegister(token: String) {
        pendingToken = token
        scope.launch { send(token) }
    }

    /** Oznaka notifikacije za eno rezervacijo. */
    fun reservationTag(inquiryId: String) = "rezervacija:$inquiryId"

    /** Odstrani notifikacijo za dano rezervacijo. */
    fun endReservation(inquiryId: String) {
        // Removes only a notification posted with this tag and id 1, so reservation notifications
        // must be posted under that pair.
        appContext.getSystemService(NotificationManager::class.java)!!.cancel(reservationTag(inquiryId), 1)
    }

    /** Odstrani notifikacije rezervacij, ki niso več med čakajočimi. */
    fun reconcileReservations(waiting: Set<String>) {
        val manager = appContext.getSystemService(NotificationManager::class.java)!!
        manager.activeNotifications
            .filter {
                val tag = it.tag
                // The prefix must match reservationTag. An empty set cancels every reservation
                // notification, which unregister relies on.
                tag != null && tag.startsWith("rezervacija:") && tag.removePrefix("rezervacija:") !in waiting
            }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /** Registrira žeton naprave na strežniku; ob napaki ga ohrani za kasnejši poskus. */
    internal suspend fun send(token: String) {
        // Without an API session this returns and leaves pendingToken as it is, so a later
        // registerIfAuthorized can retry it.
        if (Api.token == null) return
        try {
            Api.send("/notifications/devices", "POST", body(
                "token" to token, "platform" to "android", "appVersion" to BuildConfig.VERSION_NAME,
            ))
            deviceToken = token
            pendingToken = null
        } catch (e: Exception) {
            // Kept so that registerIfAuthorized can resend it when fetchToken fails.
            pendingToken = token
        }
    }

    /** Počisti notifikacije rezervacij in odjavi žeton naprave na strežniku. */
    suspend fun unregister() {
        runCatching { reconcileReservations(emptySet()) }
        // Both fields are cleared before the DELETE, so a failed DELETE is never retried, and
        // later calls have no token to fall back on.
        val token = deviceToken ?: pendingToken
        pendingToken = null
        deviceToken = null
        if (token == null) return
        runCatching { Api.send("/notifications/devices/$token", "DELETE") }
    }
}
