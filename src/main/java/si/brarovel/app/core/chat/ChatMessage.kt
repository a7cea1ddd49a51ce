/*
 * Holds a chat message whose timestamps are parsed with ApiDateSerializer, and derives its
 * deletion state and a one-line preview.
 */
package si.brarovel.app.core.chat

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

@Serializable
data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderId: String? = null,
    val sender: ChatUserRef? = null,
    val body: String,
    val attachments: List<ChatAttachment> = emptyList(),
    val replyTo: ChatReplyRef? = null,
    @Serializable(with = ApiDateSerializer::class)
    val editedAt: Instant? = null,
    @Serializable(with = ApiDateSerializer::class)
    val deletedAt: Instant? = null,
    @Serializable(with = ApiDateSerializer::class)
    val createdAt: Instant,
) {
    /**
     * A message counts as deleted only when deletedAt is set, whatever its body holds.
     */
    val isDeleted: Boolean get() = deletedAt != null

    /** Plain text preview of the message. */
    val preview: String
        get() = when {
            isDeleted -> "Sporočilo je umaknjeno"
            // Collapses each whitespace run, newlines included, into one space, so "a\n\n b"
            // becomes "a b".
            body.isNotEmpty() -> body.replace(Regex("\\s+"), " ")
            attachments.isEmpty() -> ""
            // Reached only when the body is empty; three attachments give "3 slik".
            attachments.size == 1 -> "Slika"
            else -> "${attachments.size} slik"
        }
}
