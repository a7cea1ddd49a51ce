package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable
import si.brarovel.app.core.models.UserRole

/** Predstavitev uporabnika v klepetu. */
@Serializable
data class ChatUserRef(
    val id: String, val name: String, val role: UserRole, val avatarUrl: String? = null,
)
