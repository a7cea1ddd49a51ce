/*
 * Serializable chat participant with an online flag, convertible into a ChatUserRef through ref.
 */
package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable
import si.brarovel.app.core.models.UserRole

@Serializable
data class ChatPerson(
    val id: String,
    val name: String,
    val role: UserRole,
    val avatarUrl: String? = null,
    val isOnline: Boolean = false
) {
    /**
     * Builds a new ChatUserRef on every access and drops isOnline; having no backing field, it is
     * not serialized.
     */
    val ref: ChatUserRef
        get() = ChatUserRef(id = id, name = name, role = role, avatarUrl = avatarUrl)
}
