/*
 * Serializable event reporting whether the user identified by userId is online.
 */
package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatPresenceEvent(
    val userId: String,
    val online: Boolean
)
