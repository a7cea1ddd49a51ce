/*
 * Closed set of chat socket events: three payload-free states and six wrappers around typed
 * payloads.
 */
package si.brarovel.app.core.chat

sealed interface ChatSocketEvent {
    data object Connected : ChatSocketEvent
    data object Disconnected : ChatSocketEvent
    data object Unauthorized : ChatSocketEvent
    data class Conversation(val payload: ChatConversationEvent) : ChatSocketEvent
    data class Message(val payload: ChatMessageEvent) : ChatSocketEvent
    /**
     * Carries the same payload type as Message, so only the wrapper class distinguishes the two
     * cases.
     */
    data class MessageUpdated(val payload: ChatMessageEvent) : ChatSocketEvent
    data class Read(val payload: ChatReadEvent) : ChatSocketEvent
    data class Typing(val payload: ChatTypingEvent) : ChatSocketEvent
    data class Presence(val payload: ChatPresenceEvent) : ChatSocketEvent
}
