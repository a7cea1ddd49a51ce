package si.brarovel.app.core.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import si.brarovel.app.MainActivity
import si.brarovel.app.R

/**
 * Sprejme FCM: nov žeton prijavi strežniku, sporočilo pokaže kot obvestilo. Rezervacija dobi
 * gumba Potrdi in Zavrni; klik odpre aplikacijo s podatki sporočila za [PushRouter].
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushManager.didRegister(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val title = message.notification?.title ?: data["title"] ?: getString(R.string.app_name)
        val text = message.notification?.body ?: data["body"].orEmpty()
        val manager = getSystemService(NotificationManager::class.java)!!
        val inquiryId = data["inquiryId"]

        if (data["category"] == "REZERVACIJA" && inquiryId != null) {
            val notification = builder(PushManager.CHANNEL_RESERVATIONS, title, text)
                .setContentIntent(open(ReservationLink.uri(inquiryId, null)))
                .addAction(0, "Potrdi", open(ReservationLink.uri(inquiryId, ReservationDecision.APPROVE)))
                .addAction(0, "Zavrni", open(ReservationLink.uri(inquiryId, ReservationDecision.REJECT)))
                .build()
            // Oznaka in id, ki ju pričakujeta endReservation in reconcileReservations.
            manager.notify(PushManager.reservationTag(inquiryId), 1, notification)
            return
        }

        val id = (message.messageId ?: "${System.currentTimeMillis()}").hashCode()
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .apply { data.forEach { (key, value) -> putExtra(key, value) } }
        val tap = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        manager.notify(id, builder(PushManager.CHANNEL_GENERAL, title, text).setContentIntent(tap).build())
    }

    private fun builder(channel: String, title: String, text: String) =
        NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.accent))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)

    /** Globoka povezava rezervacije, ki jo obravnava MainActivity. */
    private fun open(uri: Uri): PendingIntent = PendingIntent.getActivity(
        this,
        uri.hashCode(),
        Intent(Intent.ACTION_VIEW, uri, this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
