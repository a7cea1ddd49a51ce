package si.brarovel.app.features.posta

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/** A row of the thread list. */
@Serializable
data class MailThread(
    val id: String,
    val subject: String? = null,
    val snippet: String? = null,
    val participants: List<String> = emptyList(),
    val unread: Boolean = false,
    val count: Int = 1,
    @Serializable(with = ApiDateSerializer::class) val lastMessageAt: Instant,
)

/** The own mailbox address and the folder counts. */
@Serializable
data class MailBox(
    val predal: String? = null,
    val prejeto: Int? = null,
    val poslano: Int? = null,
    val niti: Int? = null,
    val neprebrane: Int? = null,
)

/** One message of a thread; direction "POSLANO" is sent by us. */
@Serializable
data class MailMessage(
    val direction: String? = null,
    val from: String,
    val fromName: String? = null,
    @Serializable(with = ApiDateSerializer::class) val sentAt: Instant,
    val text: String? = null,
)
