package si.brarovel.app.core.chat

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

@Serializable
data class ChatConversation(
    val id: String,
    val kind: ChatConversationKind = ChatConversationKind.DIRECT,
    val title: String? = null,
    val isGroup: Boolean = false,
    val members: List<ChatMember> = emptyList(),
    val lastMessage: ChatMessage? = null,
    @Serializable(with = ApiDateSerializer::class) val lastMessageAt: Instant? = null,
    val unreadCount: Int = 0,
    val isMuted: Boolean = false,
    val booking: ChatConversationBooking? = null,
) {
    /** Člani razen prijavljenega uporabnika. */
    fun others(meId: String?): List<ChatMember> = members.filter { it.id != meId }

    companion object {
        /** Najnovejša aktivnost najprej. */
        val listOrder: Comparator<ChatConversation> =
            compareByDescending<ChatConversation> { it.lastMessageAt ?: Instant.EPOCH }
    }
}
