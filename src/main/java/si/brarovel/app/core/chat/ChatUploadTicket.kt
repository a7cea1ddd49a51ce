package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable

/** Ticket za upload v chat. */
@Serializable
data class ChatUploadTicket(val id: String, val url: String, val uploadUrl: String)
