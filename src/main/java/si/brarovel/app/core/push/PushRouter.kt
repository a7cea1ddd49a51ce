package si.brarovel.app.core.push

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/**
 * Singleton stanja, ki povezuje klike na obvestila in globoke povezave s Compose.
 * Vsak "cilj" ima svoj {@code UUID}, zato tudi ponoven klik na isto obvestilo
 * sproži novo spremembo stanja.
 *
 * Sheme, ki jih razume:
 *   brarovel://rezervacija?id=...&odlocitev=...    -> approvalTarget (deep-link)
 *
 * Ključi v dodatkih intenta:
 *   category=REZERVACIJA + inquiryId=... + odlocitev=potrdi|zavrni -> approvalTarget
 *   screen=posta|inquiry|marketing|booking|chat + id=...          -> ustrezen cilj
 *   screen=update + url=...                                       -> updateUrl
 */
object PushRouter {
    var inquiryID by mutableStateOf<String?>(null)
    var mailTarget by mutableStateOf<MailTarget?>(null)
    var chatTarget by mutableStateOf<ChatTarget?>(null)
    var approvalTarget by mutableStateOf<ApprovalTarget?>(null)
    var bookingTarget by mutableStateOf<BookingTarget?>(null)
    var marketingTarget by mutableStateOf<MarketingTarget?>(null)

    var approvalsChanged by mutableIntStateOf(0)
    var updateUrl by mutableStateOf<String?>(null)

    fun handle(intent: Intent?) {
        if (intent == null) return
        // Deep-link v podatkih intenta.
        val uri = intent.data
        if (uri != null) {
            ReservationLink.parse(uri)?.let { (id, decision) ->
                approvalTarget = ApprovalTarget(inquiryId = id, decision = decision)
                return
            }
        }
        val extras = intent.extras ?: return
        val screen = extras.getString("screen")
        val id = extras.getString("id")

        // Push rezervacije ima prednost pred usmerjanjem po zaslonu.
        if (extras.getString("category") == "REZERVACIJA") {
            extras.getString("inquiryId")?.let { iid ->
                approvalTarget = ApprovalTarget(
                    inquiryId = iid,
                    decision = ReservationDecision.fromRaw(extras.getString("odlocitev")),
                )
                return
            }
        }

        when (screen) {
            "posta" -> mailTarget = MailTarget(threadId = id)
            "inquiry" -> id?.let { inquiryID = it }
            "marketing" -> id?.let { marketingTarget = MarketingTarget(it) }
            "booking" -> id?.let { bookingTarget = BookingTarget(it) }
            "update" -> updateUrl = extras.getString("url")
            "chat" -> id?.let { chatTarget = ChatTarget(it) }
            else -> Unit
        }
    }

    data class MailTarget(val threadId: String?, val id: String = UUID.randomUUID().toString())
    data class ChatTarget(val conversationId: String, val id: String = UUID.randomUUID().toString())
    data class ApprovalTarget(
        val inquiryId: String,
        val decision: ReservationDecision?,
        val id: String = UUID.randomUUID().toString(),
    )
    data class BookingTarget(val bookingId: String, val id: String = UUID.randomUUID().toString())
    data class MarketingTarget(val bookingId: String, val id: String = UUID.randomUUID().toString())
}
