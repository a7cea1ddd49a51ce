/*
 * Reference to a replied-to message; senderName may be absent and then decodes as null.
 */
package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatReplyRef(val id: String, val body: String, val senderName: String? = null, val deleted: Boolean)
