/*
 * Serializable chat member whose two timestamps go through ApiDateSerializer; lastReadAt defaults
 * to null when absent.
 */
package si.brarovel.app.core.chat

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer
import si.brarovel.app.core.models.UserRole

@Serializable
data class ChatMember(
    val id: String,
    val name: String,
    val role: UserRole,
    val avatarUrl: String? = null,
    @Serializable(ApiDateSerializer::class) val joinedAt: Instant,
    @Serializable(ApiDateSerializer::class) val lastReadAt: Instant? = null,
) {
    /**
     * Builds a new ChatUserRef on each access, leaving out both timestamps.
     */
    val ref: ChatUserRef get() = ChatUserRef(id, name, role, avatarUrl)
}
