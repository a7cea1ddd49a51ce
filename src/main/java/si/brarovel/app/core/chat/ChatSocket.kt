/*
 * Keeps at most one live Socket.IO connection in the socket field and turns server events into
 * ChatSocketEvent values for a single callback. connect tears down any earlier socket, registers
 * every listener and only then opens the connection. Each named event's first JSON argument is
 * decoded with Api.json, wrapped, and handed to the main-thread Handler. emitTyping and isLive
 * depend on connect having run: before it, or after disconnect, emitTyping does nothing and isLive
 * is false.
 */
package si.brarovel.app.core.chat

import android.os.Handler
import android.os.Looper
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import si.brarovel.app.core.api.Api
import kotlinx.serialization.KSerializer
import java.net.URI

/**
 * Socket.IO client for the chat realtime events (token handshake, /api/socket.io path).
 * Reconnects automatically. Callbacks are delivered on the main thread.
 */
class ChatSocket(private val onEvent: (ChatSocketEvent) -> Unit) {

    private var socket: Socket? = null
    private val main = Handler(Looper.getMainLooper())

    private val origin: String
        get() {
            val uri = URI(Api.baseUrl)
            return "${uri.scheme}://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}"
        }

    val isLive: Boolean get() = socket?.connected() == true

    fun connect(token: String) {
        // Without this, a repeated connect would leave the old socket and its listeners still
        // posting events.
        disconnect()
        val options = IO.Options.builder()
            .setPath("/api/socket.io")
            .setTransports(arrayOf("websocket"))
            .setReconnection(true)
            .setReconnectionDelay(2000)
            .setReconnectionDelayMax(10000)
            .setAuth(mapOf("token" to token))
            .build()
        val s = IO.socket(URI.create(origin), options)
        socket = s

        s.on(Socket.EVENT_CONNECT) { post(ChatSocketEvent.Connected) }
        s.on(Socket.EVENT_DISCONNECT) { post(ChatSocketEvent.Disconnected) }
        s.on("chat:unauthorized") { post(ChatSocketEvent.Unauthorized) }

        on(s, "chat:message-created", ChatMessageEvent.serializer()) { ChatSocketEvent.Message(it) }
        on(s, "chat:message-updated", ChatMessageEvent.serializer()) { ChatSocketEvent.MessageUpdated(it) }
        on(s, "chat:conversation-updated", ChatConversationEvent.serializer()) { ChatSocketEvent.Conversation(it) }
        on(s, "chat:read", ChatReadEvent.serializer()) { ChatSocketEvent.Read(it) }
        on(s, "chat:typing", ChatTypingEvent.serializer()) { ChatSocketEvent.Typing(it) }
        on(s, "chat:presence", ChatPresenceEvent.serializer()) { ChatSocketEvent.Presence(it) }

        s.connect()
    }

    private fun <T> on(s: Socket, name: String, ser: KSerializer<T>, wrap: (T) -> ChatSocketEvent) {
        s.on(name) { args ->
            val obj = args.firstOrNull() as? JSONObject ?: return@on
            runCatching { Api.json.decodeFromString(ser, obj.toString()) }
                .getOrNull()
                ?.let { post(wrap(it)) }
        }
    }

    private fun post(event: ChatSocketEvent) {
        // Socket.IO runs its listeners on its own threads, so events are re-posted to the main
        // looper before onEvent is called.
        main.post { onEvent(event) }
    }

    fun disconnect() {
        // Listeners are removed before disconnecting, so a deliberate disconnect does not post
        // Disconnected.
        socket?.off()
        socket?.disconnect()
        socket = null
    }

    fun emitTyping(conversationId: String, typing: Boolean) {
        socket?.emit("chat:typing", JSONObject().put("conversationId", conversationId).put("typing", typing))
    }
}
