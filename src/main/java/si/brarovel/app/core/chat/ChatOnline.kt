package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable

/** GET /chat/online. */
@Serializable
data class ChatOnline(val userIds: List<String> = emptyList())
