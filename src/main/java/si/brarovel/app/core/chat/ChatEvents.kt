/*
 * Holds the socket path and the chat event names; each event name begins with "chat:".
 */
package si.brarovel.app.core.chat

/** Socket.IO event names and the socket path. */
object ChatEvents {
    /**
     * Starts with a slash, under /api.
     */
    const val socketPath = "/api/socket.io"
    const val messageCreated = "chat:message-created"
    const val messageUpdated = "chat:message-updated"
    const val typing = "chat:typing"
    const val read = "chat:read"
    const val presence = "chat:presence"
    const val conversationUpdated = "chat:conversation-updated"
}
