// Stand-in for the backend's chat endpoints, used by tests and the start; not
// part of the app.
package si.brarovel.stub

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.Transport
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** A conversation; members in the order they joined. */
internal class ChatConv(
    val id: String,
    val group: Boolean,
    var title: String?,
    /** Set for a client's conversation with the team (GET /chat/ekipa/{clientId}). */
    val clientId: String? = null,
    val createdAt: Instant,
) {
    val joinedAt = LinkedHashMap<String, Instant>()
    val lastReadAt = HashMap<String, Instant>()
    val muted = HashSet<String>()
}

internal class ChatMsg(
    val id: String,
    val conversationId: String,
    val senderId: String,
    var body: String,
    val attachments: List<JsonObject>,
    val replyToId: String?,
    val createdAt: Instant,
) {
    var editedAt: Instant? = null
    var deletedAt: Instant? = null
}

/** An upload-url ticket and, once confirmed, the attachment it became. */
internal class ChatUpload(
    val id: String,
    val upload: Upload,
    val userId: String,
    val mimeType: String,
    var attachment: JsonObject? = null,
    var used: Boolean = false,
)

internal val StubServer.chatConversations get() = table<ChatConv>("chatConversations")
internal val StubServer.chatMessages get() = table<ChatMsg>("chatMessages")

/** Socket session → user id, for every authenticated socket. */
private val StubServer.chatSockets get() = table<String>("chatSockets")

/** Each server's socket.io server (kept out of the tables, which [StubServer.reset] empties). */
private val chatIos = Collections.synchronizedMap(WeakHashMap<StubServer, SocketIOServer>())
private val StubServer.chatIo: SocketIOServer get() = chatIos.getValue(this)

/** Users with at least one live socket. */
internal fun StubServer.chatOnline(): Set<String> = chatSockets.values.toSet()

/** Adds a message from [senderId] (also for tests), later than every earlier one. */
internal fun StubServer.chatPost(
    conv: ChatConv,
    senderId: String,
    body: String,
    attachments: List<JsonObject> = emptyList(),
    replyToId: String? = null,
    at: Instant = now(),
): ChatMsg {
    val last = chatMessages.values.filter { it.conversationId == conv.id }.maxOfOrNull { it.createdAt }
    val createdAt = if (last != null && !at.isAfter(last)) last.plusMillis(1) else at
    val msg = ChatMsg(newId("m"), conv.id, senderId, body, attachments, replyToId, createdAt)
    chatMessages[msg.id] = msg
    conv.lastReadAt[senderId] = createdAt
    chatEmit(conv, "chat:message-created", obj("conversationId" to conv.id, "message" to chatMessageJson(msg)))
    return msg
}

/** Creates a conversation of [memberIds] (also for tests). */
internal fun StubServer.chatConversation(
    memberIds: List<String>,
    group: Boolean,
    title: String? = null,
    clientId: String? = null,
    at: Instant = now(),
): ChatConv {
    val conv = ChatConv(newId("k"), group, title, clientId, at)
    memberIds.distinct().forEach { conv.joinedAt[it] = at }
    chatConversations[conv.id] = conv
    return conv
}

private fun StubServer.userRef(id: String): JsonObject? = users[id]?.let {
    obj("id" to it.id, "name" to it.name, "role" to it.role, "avatarUrl" to it.avatarUrl)
}

private fun StubServer.chatMessageJson(m: ChatMsg): JsonObject {
    val reply = m.replyToId?.let { chatMessages[it] }
    return obj(
        "id" to m.id,
        "conversationId" to m.conversationId,
        "senderId" to m.senderId,
        "sender" to userRef(m.senderId),
        // A deleted message keeps no text and no pictures.
        "body" to if (m.deletedAt != null) "" else m.body,
        "attachments" to if (m.deletedAt != null) emptyList() else m.attachments,
        "replyTo" to reply?.let {
            obj(
                "id" to it.id, "body" to if (it.deletedAt != null) "" else it.body,
                "senderName" to users[it.senderId]?.name, "deleted" to (it.deletedAt != null),
            )
        },
        "editedAt" to m.editedAt,
        "deletedAt" to m.deletedAt,
        "createdAt" to m.createdAt,
    )
}

/** The conversation as [viewer] sees it (app's `ChatConversation`). */
private fun StubServer.chatConversationJson(c: ChatConv, viewer: StubUser): JsonObject {
    val messages = chatMessages.values.filter { it.conversationId == c.id }.sortedBy { it.createdAt }
    val last = messages.lastOrNull()
    val readUntil = c.lastReadAt[viewer.id] ?: Instant.EPOCH
    val unread = messages.count { it.senderId != viewer.id && it.deletedAt == null && it.createdAt.isAfter(readUntil) }
    val booking = c.clientId?.let { clientId ->
        // The client's next event, else its latest one.
        val all = table<JsonObject>("bookings").values.filter { (it["client"] as? JsonObject)?.text("id") == clientId }
        val today = LocalDate.now(clock)
        val days = all.mapNotNull { b -> b.text("eventDate")?.let { parseDay(it) to b } }
        (days.filter { it.first >= today }.minByOrNull { it.first } ?: days.maxByOrNull { it.first })?.second
    }
    return obj(
        "id" to c.id,
        "kind" to if (c.group) "GROUP" else "DIRECT",
        "isGroup" to c.group,
        // The customer's conversation with the team is "Ekipa" to the customer.
        "title" to if (c.clientId != null && !viewer.role.isTeam) "Ekipa" else c.title,
        "members" to c.joinedAt.mapNotNull { (id, joined) ->
            userRef(id)?.with("joinedAt" to joined, "lastReadAt" to c.lastReadAt[id])
        },
        "lastMessage" to last?.let { chatMessageJson(it) },
        "lastMessageAt" to (last?.createdAt ?: c.createdAt),
        "unreadCount" to unread,
        "isMuted" to (viewer.id in c.muted),
        "booking" to booking?.let { obj("id" to it["id"], "eventDate" to it["eventDate"], "eventType" to it["eventType"]) },
    )
}

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** Sends [event] to every socket of [userIds]. */
private fun StubServer.chatSend(userIds: Collection<String>, event: String, payload: JsonObject) {
    val data = plain(payload)
    userIds.distinct().forEach { chatIo.getRoomOperations("user:$it").sendEvent(event, data) }
}

private fun StubServer.chatEmit(c: ChatConv, event: String, payload: JsonObject) =
    chatSend(c.joinedAt.keys, event, payload)

private fun StubServer.chatChanged(c: ChatConv, reason: String, extra: Collection<String> = emptyList()) =
    chatSend(c.joinedAt.keys + extra, "chat:conversation-updated", obj("conversationId" to c.id, "reason" to reason))

/** JSON as plain maps and lists, which the socket.io server's Jackson writes. */
private fun plain(e: JsonElement): Any? = when (e) {
    JsonNull -> null
    is JsonObject -> e.mapValues { plain(it.value) }
    is JsonArray -> e.map { plain(it) }
    is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
}

/** The socket.io server for the chat events, reached through the core's front port. */
private fun StubServer.startChatSocket() {
    val port = ServerSocket(0).use { it.localPort }
    val io = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        this.port = port
        context = StubServer.SOCKET_IO_PATH
        setTransports(Transport.WEBSOCKET)
    })
    chatIos[this] = io
    val waiting = ConcurrentHashMap.newKeySet<UUID>()
    io.addConnectListener { client ->
        // The first call comes before the packet that carries the token: leaving the default room
        // makes the server call again once it has acknowledged the connection, token filled in.
        if (waiting.add(client.sessionId)) {
            client.leaveRoom("")
            return@addConnectListener
        }
        waiting.remove(client.sessionId)
        val token = (client.handshakeData.authToken as? Map<*, *>)?.get("token") as? String
        val user = synchronized(lock) { token?.let { userForToken(it) } }
        if (user == null) {
            client.sendEvent("chat:unauthorized")
            client.disconnect()
            return@addConnectListener
        }
        synchronized(lock) {
            val wasOnline = user.id in chatOnline()
            chatSockets[client.sessionId.toString()] = user.id
            client.joinRoom("user:${user.id}")
            if (!wasOnline) chatSend(chatSockets.values, "chat:presence", obj("userId" to user.id, "online" to true))
        }
    }
    io.addDisconnectListener { client ->
        waiting.remove(client.sessionId)
        synchronized(lock) {
            val userId = chatSockets.remove(client.sessionId.toString()) ?: return@synchronized
            if (userId !in chatOnline()) chatSend(chatSockets.values, "chat:presence", obj("userId" to userId, "online" to false))
        }
    }
    io.addEventListener("chat:typing", Map::class.java) { client, data, _ ->
        synchronized(lock) {
            val userId = chatSockets[client.sessionId.toString()] ?: return@synchronized
            val conv = chatConversations[data["conversationId"] as? String] ?: return@synchronized
            if (userId !in conv.joinedAt) return@synchronized
            val payload = obj(
                "conversationId" to conv.id, "userId" to userId, "name" to users[userId]?.name.orEmpty(),
                "typing" to (data["typing"] == true),
            )
            chatSend(conv.joinedAt.keys - userId, "chat:typing", payload)
        }
    }
    io.start()
    socketIoPort = port
    onStop { io.stop() }
}

internal fun StubServer.chatRoutes() {
    val conversations = chatConversations
    val messages = chatMessages
    val uploads = table<ChatUpload>("chatUploads")
    startChatSocket()

    onReset {
        // Sockets of earlier sessions end: their tokens are gone.
        chatIo.allClients.forEach { it.disconnect() }
        chatSockets.clear()
        val at = now().minus(Duration.ofDays(2))
        val team = chatConversation(
            listOf(StubServer.ADMIN_ID, StubServer.STAFF_ID, StubServer.CUSTOMER_ID), group = true,
            title = clients[StubServer.CUSTOMER_CLIENT_ID]?.name, clientId = StubServer.CUSTOMER_CLIENT_ID, at = at,
        )
        chatPost(team, StubServer.CUSTOMER_ID, "Pozdravljeni, imam vprašanje glede glasbe na poroki.", at = at.plusSeconds(60))
        chatPost(team, StubServer.ADMIN_ID, "Seveda, kar povejte.", at = at.plusSeconds(600))
        chatPost(team, StubServer.CUSTOMER_ID, "Bi lahko prvi ples zaigrali v živo?", at = at.plusSeconds(3600))
        val direct = chatConversation(listOf(StubServer.ADMIN_ID, StubServer.STAFF_ID), group = false, at = at)
        chatPost(direct, StubServer.STAFF_ID, "Oprema za soboto je pripravljena.", at = at.plusSeconds(7200))
    }

    fun Call.conversation(): ChatConv {
        val c = conversations[param("id")] ?: notFound("Pogovor ne obstaja")
        if (user.id !in c.joinedAt) notFound("Pogovor ne obstaja")
        return c
    }

    fun Call.ownMessage(): ChatMsg {
        val m = messages[param("id")] ?: notFound("Sporočilo ne obstaja")
        if (m.senderId != user.id) forbidden("Urejate lahko le svoja sporočila")
        if (m.deletedAt != null) badRequest("Sporočilo je umaknjeno")
        return m
    }

    get("/chat/conversations") {
        val me = user
        conversations.values.filter { me.id in it.joinedAt }.map { server.chatConversationJson(it, me) }
    }

    post("/chat/conversations") {
        val me = user
        val others = strings("userIds").filter { it != me.id }.distinct()
        if (others.isEmpty()) badRequest("Izberite vsaj eno osebo")
        others.forEach { id ->
            val other = users[id]?.takeIf { it.isActive } ?: badRequest("Osebe ni mogoče dodati")
            if (!me.role.isTeam && !other.role.isTeam) forbidden("Pišete lahko le ekipi")
        }
        val title = stringOrNull("title")?.trim().orEmpty()
        val members = listOf(me.id) + others
        val conv = if (others.size == 1 && title.isEmpty()) {
            // One person without a name: their one-to-one conversation, the same one each time.
            conversations.values.firstOrNull { !it.group && it.joinedAt.keys == members.toSet() }
                ?: server.chatConversation(members, group = false)
        } else {
            server.chatConversation(members, group = true, title = title.ifEmpty { null })
        }
        server.chatChanged(conv, "created")
        status = 201
        server.chatConversationJson(conv, me)
    }

    get("/chat/conversations/{id}") { server.chatConversationJson(conversation(), user) }

    patch("/chat/conversations/{id}") {
        val conv = conversation()
        if (!conv.group) badRequest("Ime ima le skupina")
        conv.title = string("title").trim().ifEmpty { badRequest("Vnesite ime skupine") }
        server.chatChanged(conv, "renamed")
        server.chatConversationJson(conv, user)
    }

    get("/chat/conversations/{id}/messages") {
        val conv = conversation()
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
        val before = query["before"]?.let { runCatching { Instant.parse(it) }.getOrNull() ?: badRequest("Neveljaven čas") }
        messages.values
            .filter { it.conversationId == conv.id && (before == null || it.createdAt.isBefore(before)) }
            .sortedBy { it.createdAt }
            .takeLast(limit)
            .map { server.chatMessageJson(it) }
    }

    post("/chat/conversations/{id}/messages") {
        val conv = conversation()
        val me = user
        val body = stringOrNull("body")?.trim().orEmpty()
        val tickets = strings("attachmentIds").map { id ->
            uploads.values.firstOrNull { it.attachment?.text("id") == id && it.userId == me.id && !it.used }
                ?: badRequest("Priloga ne obstaja")
        }
        if (body.isEmpty() && tickets.isEmpty()) badRequest("Sporočilo je prazno")
        val replyTo = stringOrNull("replyToId")?.let { id ->
            messages[id]?.takeIf { it.conversationId == conv.id }?.id ?: badRequest("Sporočilo ne obstaja")
        }
        tickets.forEach { it.used = true }
        val msg = server.chatPost(conv, me.id, body, tickets.map { it.attachment!! }, replyTo)
        status = 201
        server.chatMessageJson(msg)
    }

    post("/chat/conversations/{id}/read") {
        val conv = conversation()
        val me = user
        val at = server.now()
        conv.lastReadAt[me.id] = at
        server.chatEmit(conv, "chat:read", obj("conversationId" to conv.id, "userId" to me.id, "lastReadAt" to at))
        obj("ok" to true)
    }

    post("/chat/conversations/{id}/members") {
        val conv = conversation()
        if (!conv.group) badRequest("Člane lahko dodate le skupini")
        val ids = strings("userIds").filter { it !in conv.joinedAt }
        if (ids.isEmpty()) badRequest("Izberite vsaj eno osebo")
        ids.forEach { users[it]?.takeIf { u -> u.isActive } ?: badRequest("Osebe ni mogoče dodati") }
        val at = server.now()
        ids.forEach { conv.joinedAt[it] = at }
        server.chatChanged(conv, "members")
        server.chatConversationJson(conv, user)
    }

    post("/chat/conversations/{id}/leave") {
        val conv = conversation()
        val me = user
        conv.joinedAt.remove(me.id)
        conv.lastReadAt.remove(me.id)
        conv.muted.remove(me.id)
        server.chatChanged(conv, "left", listOf(me.id))
        obj("ok" to true)
    }

    post("/chat/conversations/{id}/mute") {
        val conv = conversation()
        val me = user
        if (bool("muted")) conv.muted += me.id else conv.muted -= me.id
        server.chatConversationJson(conv, me)
    }

    post("/chat/conversations/{id}/upload-url") {
        conversation()
        val mime = string("mimeType")
        if (!mime.startsWith("image/")) badRequest("Pošljete lahko le slike")
        if (int("sizeBytes") > 20 * 1024 * 1024) badRequest("Slika je prevelika")
        val upload = server.newUpload()
        val ticket = ChatUpload(server.newId("t"), upload, user.id, mime)
        uploads[ticket.id] = ticket
        obj("id" to ticket.id, "url" to upload.url, "uploadUrl" to upload.uploadUrl)
    }

    post("/chat/uploads/{id}/confirm") {
        val ticket = uploads[param("id")]?.takeIf { it.userId == user.id } ?: notFound("Nalaganje ne obstaja")
        val bytes = ticket.upload.bytes ?: badRequest("Slika ni naložena")
        val attachment = ticket.attachment ?: obj(
            "id" to server.newId("a"), "url" to ticket.upload.url, "mimeType" to ticket.mimeType,
            "sizeBytes" to bytes.size, "width" to intOrNull("width"), "height" to intOrNull("height"),
        )
        ticket.attachment = attachment
        attachment
    }

    patch("/chat/messages/{id}") {
        val msg = ownMessage()
        msg.body = string("body").trim().ifEmpty { badRequest("Sporočilo je prazno") }
        msg.editedAt = server.now()
        val json = server.chatMessageJson(msg)
        conversations[msg.conversationId]?.let {
            server.chatEmit(it, "chat:message-updated", obj("conversationId" to it.id, "message" to json))
        }
        json
    }

    delete("/chat/messages/{id}") {
        val msg = ownMessage()
        msg.deletedAt = server.now()
        val json = server.chatMessageJson(msg)
        conversations[msg.conversationId]?.let {
            server.chatEmit(it, "chat:message-updated", obj("conversationId" to it.id, "message" to json))
        }
        json
    }

    get("/chat/online") { obj("userIds" to server.chatOnline().toList()) }

    get("/chat/people") {
        val me = user
        val q = query["q"]?.trim()?.lowercase().orEmpty()
        val online = server.chatOnline()
        users.values
            .filter { it.id != me.id && it.isActive && (me.role.isTeam || it.role.isTeam) }
            .filter { q.isEmpty() || q in it.name.lowercase() }
            .map { server.userRef(it.id)!!.with("isOnline" to (it.id in online)) }
    }

    get("/chat/ekipa/{clientId}") {
        val me = requireTeam()
        val client = clients[param("clientId")] ?: notFound("Stranka ne obstaja")
        val found = conversations.values.firstOrNull { it.clientId == client.id }
        val conv = found ?: run {
            val members = users.values.filter { it.isActive && (it.role.isTeam || it.clientId == client.id) }.map { it.id }
            server.chatConversation(members, group = true, title = client.name, clientId = client.id)
        }
        if (found == null || me.id !in conv.joinedAt) {
            conv.joinedAt.putIfAbsent(me.id, server.now())
            server.chatChanged(conv, "members")
        }
        server.chatConversationJson(conv, me)
    }
}
