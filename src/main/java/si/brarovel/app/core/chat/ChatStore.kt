/*
 * Keeps chat state in Compose snapshot state and keeps it in line with a REST API and a live
 * socket. start records the user id, creates the socket (whose events all go through handle) and
 * launches refresh; REST calls and socket events then change the lists through append, replace,
 * bump and upsert, and each change to the conversation list goes through recomputeUnread. The
 * captured meId doubles as a session guard, so refresh results that arrive after stop, or after a
 * start for another user, are thrown away. stop resets everything and leaves the scope alive for a
 * later start, while dispose also cancels the scope.
 */
package si.brarovel.app.core.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.ApiException
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.SessionUser

/**
 * Central owner of chat state: the conversation list, messages, presence,
 * typing and the live socket.
 */
class ChatStore {

    /**
     * Null means not loaded yet, and stop sets it back to null; a first refresh that fails sets an
     * empty list instead, so the UI can tell "loading" from "loaded, empty or failed".
     */
    var conversations by mutableStateOf<List<ChatConversation>?>(null)
        private set

    /** Conversation id -> loaded messages, oldest -> newest. */
    val messages = mutableStateMapOf<String, List<ChatMessage>>()

    /** Conversations that may still have older pages. */
    var hasMore: Set<String> by mutableStateOf(emptySet())
        /**
         * An id is added when a page came back full (pageSize or more) and removed once a shorter
         * page shows the start of the history.
         */
        private set

    /** User ids currently connected. */
    var online: Set<String> by mutableStateOf(emptySet())
        /**
         * Replaced as a whole by refresh and changed one id at a time by presence events in
         * between.
         */
        private set

    /** Transient "X is typing" state: conversation id -> user id -> name. */
    var typing: Map<String, Map<String, String>> by mutableStateOf(emptyMap())
        /**
         * Always swapped for a new map rather than mutated, so the state holder sees each change.
         */
        private set

    /** Sum of unread messages across all conversations that are not muted. */
    var unread by mutableIntStateOf(0)
        /**
         * Never set directly outside stop; recomputeUnread derives it after each change to the
         * conversation list.
         */
        private set

    /**
     * Set true only by the socket's Connected event; it goes false on Disconnected, Unauthorized,
     * suspend and stop.
     */
    var connected by mutableStateOf(false)
        private set

    /** Last load/send failure, kept separate from [conversations] so an error
     *  never wipes a list that is already loaded. Cleared on success. */
    var errorMessage: String? by mutableStateOf(null)

    /** The conversation currently open in a chat screen, if any. Messages
     *  arriving for it are marked read immediately instead of bumping unread. */
    var openConversationId: String? by mutableStateOf(null)

    /**
     * Null before start and after stop; refresh compares it before and after each request to drop
     * stale results.
     */
    var meId: String? by mutableStateOf(null)
        private set

    /**
     * The main dispatcher keeps state writes on the main thread; the SupervisorJob keeps one
     * failing launched job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var socket: ChatSocket? = null
    /**
     * Holds one expiry job per conversation-user pair, so each new typing event can restart that
     * pair's timer.
     */
    private val typingTimers = mutableMapOf<String, Job>() // "convId:userId"
    /**
     * Used both as the request limit and as the threshold that decides hasMore.
     */
    private val pageSize = 50

    /** Creates the socket, connects it and performs the initial load. */
    fun start(user: SessionUser, token: String?) {
        // Set before the refresh launches, because refresh returns at once while meId is null.
        meId = user.id
        // The socket is created once and reused on later calls; its callback sends every event to
        // handle.
        if (socket == null) socket = ChatSocket { handle(it) }
        // With no token the socket stays disconnected, but the REST load below still runs.
        token?.let { socket?.connect(it) }
        // Runs asynchronously, so start returns before the list is loaded.
        scope.launch { refresh() }
    }

    /**
     * The scope is not cancelled here, so start can be called again afterwards.
     */
    fun stop() {
        socket?.disconnect()
        socket = null
        typingTimers.values.forEach { it.cancel() }
        typingTimers.clear()
        // Returns the list to its not-loaded state rather than an empty one.
        conversations = null
        messages.clear()
        hasMore = emptySet()
        online = emptySet()
        typing = emptyMap()
        unread = 0
        connected = false
        // Clearing meId makes any refresh still in flight discard its response.
        meId = null
        openConversationId = null
    }

    /**
     * Slow poll that runs alongside the socket: refreshes every 45 seconds
     * for as long as the calling coroutine is active.
     */
    suspend fun poll() {
        // Cancelling the caller ends the loop, because delay throws when the coroutine is
        // cancelled.
        while (coroutineContext.isActive) {
            // Waiting first avoids repeating the refresh that start has just launched.
            delay(45_000)
            refresh()
        }
    }

    /**
     * Reconnects only a socket that already exists and is not live, so it does nothing before
     * start or after stop.
     */
    fun reconnectIfNeeded(token: String?) {
        if (token != null && socket != null && socket?.isLive != true) {
            socket?.connect(token)
        }
        // Refreshes even when no reconnect happens, to catch up on anything missed while in the
        // background.
        scope.launch { refresh() }
    }

    /** Drops the socket but keeps the cached list. */
    fun suspend() {
        // The socket object is kept, unlike in stop, so reconnectIfNeeded can connect it again
        // later.
        socket?.disconnect()
        connected = false
    }

    /**
     * After scope.cancel every later launch is dropped, so the store should not be started again.
     */
    fun dispose() {
        stop()
        scope.cancel()
    }

    // ---- lists --------------------------------------------------------------

    suspend fun refresh() {
        // meId is null before start and after stop, so a poll or a launched refresh that outlives
        // stop does nothing, and one whose request outlives stop (or a later start) writes nothing.
        val me = meId ?: return
        // Two independent calls. If the list fails the error is surfaced but the
        // previous list is kept. Presence is best-effort: a failed presence call
        // does not fail the whole refresh.
        try {
            // A blank response body is read as an empty list.
            val raw = Api.request("/chat/conversations", "GET", null).decodeToString().ifBlank { "[]" }
            // A stop or a start for another user happened during the request, so this response
            // belongs to a session that has ended.
            if (meId != me) return
            conversations = Api.json.decodeFromString<List<ChatConversation>>(raw)
                .sortedWith(ChatConversation.listOrder)
            errorMessage = null
            recomputeUnread()
        } catch (e: Exception) {
            if (meId != me) return
            errorMessage = e.userMessage
            // Only a first load that fails gets an empty list; a list that is already loaded is
            // left as it was.
            if (conversations == null) conversations = emptyList()
        }
        try {
            val raw = Api.request("/chat/online", "GET", null).decodeToString().ifBlank { "{}" }
            if (meId != me) return
            val r = Api.json.decodeFromString<ChatOnline>(raw)
            // Replaces the whole set, including any users that presence events added since the
            // last refresh.
            online = r.userIds.toSet()
        } catch (_: Throwable) {
            // Presence failures are ignored.
        }
    }

    /**
     * Linear search of the cached list; null when the list is not loaded or the id is absent.
     */
    fun conversation(id: String): ChatConversation? = conversations?.firstOrNull { it.id == id }

    suspend fun fetchConversation(id: String) {
        try {
            val raw = Api.request("/chat/conversations/$id", "GET", null).decodeToString().ifBlank { "{}" }
            // upsert replaces any cached copy with the same id and re-sorts the list.
            upsert(Api.json.decodeFromString<ChatConversation>(raw))
        } catch (_: Throwable) {
            // Failures are ignored; the cached copy stays.
        }
    }

    // ---- messages -----------------------------------------------------------

    suspend fun loadMessages(id: String) {
        try {
            // Fetches the first page only; it replaces the cached list, so older pages loaded
            // earlier are dropped.
            val raw = Api.request("/chat/conversations/$id/messages?limit=$pageSize", "GET", null)
                .decodeToString().ifBlank { "[]" }
            val page = Api.json.decodeFromString<List<ChatMessage>>(raw)
            messages[id] = page
            // For example, 50 messages back means more may exist, while 30 means the history is
            // complete.
            hasMore = if (page.size >= pageSize) hasMore + id else hasMore - id
            errorMessage = null
            // Loading a conversation counts as reading it, which clears its unread count locally
            // and on the server.
            markRead(id)
        } catch (e: Exception) {
            errorMessage = e.userMessage
        }
    }

    suspend fun loadOlder(id: String) {
        // Only runs when the last page was full; this also prevents repeated requests once the
        // history is exhausted.
        if (id !in hasMore) return
        // The first element is the oldest, because the list is kept oldest to newest.
        val oldest = messages[id]?.firstOrNull() ?: return
        // The oldest timestamp is formatted as an ISO instant and passed through Api.q, which the
        // query string then uses as its cursor.
        val before = Api.q(DateTimeFormatter.ISO_INSTANT.format(oldest.createdAt))
        try {
            val raw = Api.request(
                "/chat/conversations/$id/messages?limit=$pageSize&before=$before", "GET", null
            ).decodeToString().ifBlank { "[]" }
            val older = Api.json.decodeFromString<List<ChatMessage>>(raw)
            val current = messages[id].orEmpty()
            val seen = current.map { it.id }.toSet()
            // Messages already held (for example, ones that arrived through the socket) keep their
            // current copy; the rest of the page goes in front.
            messages[id] = older.filter { it.id !in seen } + current
            // On failure hasMore is left unchanged, so the same page can be requested again.
            if (older.size < pageSize) hasMore = hasMore - id
        } catch (e: Exception) {
            errorMessage = e.userMessage
        }
    }

    /** Sends a message; returns true on success. On failure [errorMessage]
     *  carries the reason. */
    suspend fun send(
        id: String,
        text: String,
        attachments: List<ChatAttachment> = emptyList(),
        replyTo: String? = null
    ): Boolean {
        // Text that is only whitespace and has no attachments returns false without a request and
        // without setting errorMessage.
        val body = text.trim()
        if (body.isEmpty() && attachments.isEmpty()) return false
        return try {
            val raw = Api.request(
                "/chat/conversations/$id/messages", "POST",
                body("body" to body, "attachmentIds" to attachments.map { it.id }, "replyToId" to replyTo)
            ).decodeToString().ifBlank { "{}" }
            val message = Api.json.decodeFromString<ChatMessage>(raw)
            // append matches on id, so a copy that the socket has already delivered is replaced
            // rather than duplicated.
            append(message)
            // The user's own message moves the conversation to the top with an unread count of 0.
            bump(id, message, unread = 0)
            errorMessage = null
            true
        } catch (e: Exception) {
            errorMessage = e.userMessage
            false
        }
    }

    /** Edits a message; returns true on success. */
    suspend fun edit(message: ChatMessage, text: String): Boolean {
        return try {
            val raw = Api.request("/chat/messages/${message.id}", "PATCH", body("body" to text))
                .decodeToString().ifBlank { "{}" }
            // Updates the message in place, and also the list preview when it is the
            // conversation's last message.
            replace(Api.json.decodeFromString<ChatMessage>(raw))
            true
        } catch (e: Exception) {
            errorMessage = e.userMessage
            false
        }
    }

    /** Deletes a message; the server returns the updated message. */
    suspend fun remove(message: ChatMessage): Boolean {
        return try {
            val raw = Api.request("/chat/messages/${message.id}", "DELETE", null)
                .decodeToString().ifBlank { "{}" }
            // The server's reply stands in for the message, which stays in the list instead of
            // being removed.
            replace(Api.json.decodeFromString<ChatMessage>(raw))
            true
        } catch (e: Exception) {
            errorMessage = e.userMessage
            false
        }
    }

    /** Clears the unread count locally, then tells the server (best-effort). */
    suspend fun markRead(id: String) {
        // The local update comes first, so the badge clears before the server call returns.
        val current = conversations.orEmpty()
        val index = current.indexOfFirst { it.id == id }
        val me = meId
        if (me != null && index >= 0) {
            val conversation = current[index]
            val members = conversation.members.map {
                // Uses this device's clock for the user's own read watermark until the server
                // reports one.
                if (it.id == me) it.copy(lastReadAt = Instant.now()) else it
            }
            conversations = current.toMutableList().also {
                it[index] = conversation.copy(members = members, unreadCount = 0)
            }
            recomputeUnread()
        }
        // A server failure is swallowed and the local change is not rolled back.
        runCatching { Api.send("/chat/conversations/$id/read") }
    }

    // ---- people -------------------------------------------------------------

    suspend fun people(query: String): List<ChatPerson> {
        // A blank query asks for the unfiltered list; otherwise the trimmed query is encoded into
        // the URL.
        val path = if (query.trim().isEmpty()) "/chat/people"
        else "/chat/people?q=" + Api.q(query.trim())
        // Unlike the message calls, failures here propagate to the caller and leave errorMessage
        // untouched.
        val raw = Api.request(path, "GET", null).decodeToString().ifBlank { "[]" }
        return Api.json.decodeFromString<List<ChatPerson>>(raw)
    }

    // ---- conversations ------------------------------------------------------

    suspend fun create(userIds: List<String>, title: String): ChatConversation {
        // Exceptions propagate to the caller; the list changes only after a successful decode.
        val raw = Api.request(
            "/chat/conversations", "POST",
            body("userIds" to userIds, "title" to title.trim())
        ).decodeToString().ifBlank { "{}" }
        val conversation = Api.json.decodeFromString<ChatConversation>(raw)
        upsert(conversation)
        return conversation
    }

    suspend fun rename(id: String, title: String) {
        val raw = Api.request("/chat/conversations/$id", "PATCH", body("title" to title)).decodeToString().ifBlank { "{}" }
        upsert(Api.json.decodeFromString<ChatConversation>(raw))
    }

    suspend fun addMembers(id: String, userIds: List<String>) {
        val raw = Api.request("/chat/conversations/$id/members", "POST", body("userIds" to userIds)).decodeToString().ifBlank { "{}" }
        upsert(Api.json.decodeFromString<ChatConversation>(raw))
    }

    suspend fun leave(id: String) {
        // The conversation is removed locally only after the server call succeeds; if it throws,
        // nothing changes.
        Api.send("/chat/conversations/$id/leave")
        conversations = conversations?.filterNot { it.id == id }
        // Drops the cached messages along with the conversation, and the badge is recomputed
        // afterwards.
        messages.remove(id)
        recomputeUnread()
    }

    suspend fun mute(id: String, muted: Boolean) {
        val raw = Api.request("/chat/conversations/$id/mute", "POST", body("muted" to muted)).decodeToString().ifBlank { "{}" }
        upsert(Api.json.decodeFromString<ChatConversation>(raw))
    }

    // ---- typing -------------------------------------------------------------

    fun sendTyping(id: String, typing: Boolean) {
        // Does nothing when no socket exists.
        socket?.emitTyping(id, typing)
    }

    // ---- attachments --------------------------------------------------------

    /** Two-phase upload: request an upload URL, upload the bytes to it,
     *  then confirm the upload. */
    suspend fun uploadImage(
        conversationId: String,
        data: ByteArray,
        mimeType: String,
        fileName: String,
        width: Int?,
        height: Int?
    ): ChatAttachment {
        // Phase one sends the file name, type and size and gets back a ticket holding an upload
        // URL and an id.
        val ticketRaw = Api.request(
            "/chat/conversations/$conversationId/upload-url", "POST",
            body("fileName" to fileName, "mimeType" to mimeType, "sizeBytes" to data.size)
        ).decodeToString().ifBlank { "{}" }
        val ticket = Api.json.decodeFromString<ChatUploadTicket>(ticketRaw)
        // Only accept HTTP(S) upload URLs.
        if (!ticket.uploadUrl.startsWith("http")) {
            throw ApiException.Server("Neveljaven naslov za nalaganje")
        }
        // Phase two puts the raw bytes at that URL, using the given MIME type as the content type.
        Api.upload(ticket.uploadUrl, data.toRequestBody(mimeType.toMediaType()))

        // Phase three confirms by ticket id; width and height may be null.
        val raw = Api.request(
            "/chat/uploads/${ticket.id}/confirm", "POST",
            body("width" to width, "height" to height)
        ).decodeToString().ifBlank { "{}" }
        return Api.json.decodeFromString<ChatAttachment>(raw)
    }

    // ---- helpers ------------------------------------------------------------

    /** Members of [conversation] whose read watermark covers [message]. */
    fun readers(message: ChatMessage, conversation: ChatConversation): List<ChatMember> =
        conversation.others(meId).filter { (it.lastReadAt ?: return@filter false) >= message.createdAt }

    /**
     * Returns the display names of users typing in that conversation, or an empty list if there
     * are none.
     */
    fun typingNames(conversationId: String): List<String> =
        typing[conversationId]?.values?.toList().orEmpty()

    // ---- socket events ------------------------------------------------------

    private fun handle(event: ChatSocketEvent) {
        when (event) {
            is ChatSocketEvent.Connected -> {
                // Any refresh launched here still checks meId, so it is dropped after stop.
                connected = true
                // Reconcile whatever we missed while the socket was down.
                scope.launch { refresh() }
            }
            is ChatSocketEvent.Disconnected, is ChatSocketEvent.Unauthorized -> connected = false
            is ChatSocketEvent.Message -> handleMessage(event.payload)
            is ChatSocketEvent.MessageUpdated -> replace(event.payload.message)
            is ChatSocketEvent.Conversation -> scope.launch { refresh() }
            is ChatSocketEvent.Read -> handleRead(event.payload)
            is ChatSocketEvent.Typing -> handleTyping(event.payload)
            is ChatSocketEvent.Presence -> {
                // Adds or removes one user id without waiting for the next full refresh.
                online = if (event.payload.online) online + event.payload.userId
                else online - event.payload.userId
            }
        }
    }

    private fun handleMessage(payload: ChatMessageEvent) {
        val message = payload.message
        // The message is cached before any checks, so it is kept even when its conversation is not
        // in the list.
        append(message)

        val mine = message.senderId == meId
        val opened = openConversationId == payload.conversationId // viewing it on this device counts as read
        // A user who has just sent a message stops showing as typing at once.
        message.senderId?.let { removeTyping(payload.conversationId, it) }

        val conversation = conversation(payload.conversationId)
        if (conversation == null) {
            // Unknown conversation: reload the list.
            scope.launch { refresh() }
            return
        }

        // For example, an unread count of 2 with a message from someone else in a closed
        // conversation becomes 3; the user's own message or an open conversation gives 0.
        val newUnread = if (!mine && !opened) conversation.unreadCount + 1 else 0
        bump(payload.conversationId, message, unread = newUnread)

        if (opened && !mine) {
            // Also tells the server, so other devices and senders see it as read.
            scope.launch { markRead(payload.conversationId) }
        }
    }

    private fun handleRead(payload: ChatReadEvent) {
        // A peer reading only moves their read watermark; our own read clears the count.
        val current = conversations ?: return
        val index = current.indexOfFirst { it.id == payload.conversationId }
        // Events for conversations that are not in the list are ignored.
        if (index < 0) return
        val conversation = current[index]
        val members = conversation.members.map {
            if (it.id == payload.userId) it.copy(lastReadAt = payload.lastReadAt) else it
        }
        val updated = conversation.copy(
            members = members,
            unreadCount = if (payload.userId == meId) 0 else conversation.unreadCount
        )
        conversations = current.toMutableList().also { it[index] = updated }
        recomputeUnread()
    }

    private fun handleTyping(payload: ChatTypingEvent) {
        val key = "${payload.conversationId}:${payload.userId}"
        // Cancelling the old timer means each typing event restarts the five-second window.
        typingTimers.remove(key)?.cancel()
        if (payload.typing) {
            val list = typing[payload.conversationId] ?: emptyMap()
            typing = typing + (payload.conversationId to (list + (payload.userId to payload.name)))
            // Self-expire in case the "stopped typing" event is lost.
            typingTimers[key] = scope.launch {
                // Typing shows for five seconds after the last event unless a stop event or a
                // message from that user comes first.
                delay(5000)
                removeTyping(payload.conversationId, payload.userId)
            }
        } else {
            removeTyping(payload.conversationId, payload.userId)
        }
    }

    private fun removeTyping(conversationId: String, userId: String) {
        // Removing the last user leaves an empty inner map for that conversation, which
        // typingNames reads as no names.
        val list = typing[conversationId] ?: return
        typing = typing + (conversationId to (list - userId))
    }

    // ---- list mutations -----------------------------------------------------

    private fun append(message: ChatMessage) {
        // Messages are matched by id: a known id is replaced where it stands, and a new one goes
        // at the end as the newest.
        val list = messages[message.conversationId].orEmpty().toMutableList()
        val index = list.indexOfFirst { it.id == message.id }
        if (index >= 0) list[index] = message else list.add(message)
        messages[message.conversationId] = list
    }

    /** In-place replacement for edits and tombstones. */
    private fun replace(message: ChatMessage) {
        // Also inserts the message when the conversation's messages are not loaded or do not
        // contain it.
        append(message)
        val current = conversations ?: return
        val index = current.indexOfFirst { it.id == message.conversationId }
        // Only the latest message is shown as the preview, so an edit to an older one leaves the
        // preview alone.
        if (index >= 0 && current[index].lastMessage?.id == message.id) {
            conversations = current.toMutableList().also {
                it[index] = it[index].copy(lastMessage = message)
            }
        }
    }

    /**
     * Does nothing when the list is not loaded or the conversation is absent.
     */
    private fun bump(conversationId: String, message: ChatMessage, unread: Int) {
        val current = conversations ?: return
        val list = current.toMutableList()
        val index = list.indexOfFirst { it.id == conversationId }
        if (index < 0) return
        val updated = list.removeAt(index).copy(
            lastMessage = message,
            lastMessageAt = message.createdAt,
            unreadCount = unread
        )
        // Putting the conversation at index 0 makes it first without applying listOrder.
        list.add(0, updated)
        conversations = list
        recomputeUnread()
    }

    private fun upsert(conversation: ChatConversation) {
        // Removing any copy with the same id first keeps ids unique; re-sorting then places the
        // conversation by listOrder.
        val current = (conversations.orEmpty().filterNot { it.id == conversation.id }) + conversation
        conversations = current.sortedWith(ChatConversation.listOrder)
        recomputeUnread()
    }

    /**
     * For example, unmuted conversations with counts 3 and 2 plus a muted one with 5 give a badge
     * of 5.
     */
    private fun recomputeUnread() {
        // Muted conversations never light up the badge.
        unread = conversations.orEmpty().filterNot { it.isMuted }.sumOf { it.unreadCount }
    }
}
