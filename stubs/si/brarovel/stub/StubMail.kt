// Stand-in for the backend's mail endpoints, used by tests and the start; not part of
// the app.
package si.brarovel.stub

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject

/** The team's shared mailbox that the stand-in serves. */
const val MAILBOX = "info@brarovel.si"

private val MAIL_ADDRESS = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** One message; direction is "PREJETO" (received) or "POSLANO" (sent by the team). */
class StubMailMessage(
    val direction: String,
    val from: String,
    val fromName: String?,
    val to: List<String>,
    val sentAt: Instant,
    val text: String,
)

class StubMailThread(val id: String, val subject: String?, var unread: Boolean = false) {
    val messages = mutableListOf<StubMailMessage>()

    val lastMessageAt: Instant get() = messages.last().sentAt
    val participants: List<String>
        get() = messages.flatMap { listOf(it.from) + it.to }.distinctBy { it.lowercase() }

    fun inFolder(direction: String) = messages.any { it.direction == direction }
}

/** Mail threads by id; [mailIncoming] holds received mail that the next sync delivers. */
internal val StubServer.mailThreads get() = table<StubMailThread>("mailThreads")
internal val StubServer.mailIncoming get() = table<StubMailThread>("mailIncoming")

private fun StubMailThread.rowJson(): JsonObject = obj(
    "id" to id,
    "subject" to subject,
    "snippet" to messages.last().text.take(120),
    "participants" to participants,
    "unread" to unread,
    "count" to messages.size,
    "lastMessageAt" to lastMessageAt,
)

private fun StubMailThread.detailJson(): JsonObject = obj(
    "id" to id,
    "subject" to subject,
    "messages" to messages.map {
        obj(
            "direction" to it.direction, "from" to it.from, "fromName" to it.fromName,
            "sentAt" to it.sentAt, "text" to it.text,
        )
    },
)

private fun StubServer.received(
    id: String, subject: String, from: String, name: String, text: String, at: Instant,
): StubMailThread = StubMailThread(id, subject, unread = true).also {
    it.messages += StubMailMessage("PREJETO", from, name, listOf(MAILBOX), at, text)
}

internal fun StubServer.mailRoutes() {
    onReset {
        val now = now()
        val t1 = received(
            "mt1", "Povpraševanje za poroko", "janez.novak@gmail.com", "Janez Novak",
            "Pozdravljeni, zanima nas glasba za poroko 12. septembra.", now.minus(Duration.ofDays(3)),
        )
        t1.messages += StubMailMessage(
            "POSLANO", MAILBOX, "Ana Kovač", listOf("janez.novak@gmail.com"), now.minus(Duration.ofDays(2)),
            "Pozdravljeni, termin je še prost. V priponki je ponudba.",
        )
        t1.messages += StubMailMessage(
            "PREJETO", "janez.novak@gmail.com", "Janez Novak", listOf(MAILBOX), now.minus(Duration.ofHours(5)),
            "Hvala, ali je v ceno vključen tudi fotokotiček?",
        )
        val t2 = received(
            "mt2", "Rojstni dan v maju", "petra@example.si", "Petra Zupan",
            "Bi lahko dobila ponudbo za 50. rojstni dan?", now.minus(Duration.ofDays(6)),
        ).apply { unread = false }
        val t3 = StubMailThread("mt3", "Potrditev termina").apply {
            messages += StubMailMessage(
                "POSLANO", MAILBOX, "Luka Novak", listOf("marko@firma.si"), now.minus(Duration.ofDays(8)),
                "Potrjujemo termin vaše novoletne zabave.",
            )
        }
        listOf(t1, t2, t3).forEach { mailThreads[it.id] = it }
        mailIncoming["mt4"] = received(
            "mt4", "Vprašanje o terminu", "nina@example.si", "Nina Kralj",
            "Ali imate prosto soboto 3. oktobra?", now.minus(Duration.ofMinutes(10)),
        )
    }

    get("/mail/predal") {
        requireTeam()
        val all = mailThreads.values
        obj(
            "predal" to MAILBOX,
            "prejeto" to all.count { it.inFolder("PREJETO") },
            "poslano" to all.count { it.inFolder("POSLANO") },
            "niti" to all.size,
            "neprebrane" to all.count { it.unread },
        )
    }

    get("/mail/niti") {
        requireTeam()
        val search = query["iskanje"]?.trim()?.lowercase().orEmpty()
        mailThreads.values
            .filter {
                when (query["mapa"]) {
                    "prejeto" -> it.inFolder("PREJETO")
                    "poslano" -> it.inFolder("POSLANO")
                    else -> true
                }
            }
            .filter { query["neprebrane"] != "1" || it.unread }
            .filter { t ->
                search.isEmpty() || (listOf(t.subject.orEmpty()) + t.participants + t.messages.map { it.text })
                    .any { it.lowercase().contains(search) }
            }
            .sortedByDescending { it.lastMessageAt }
            .map { it.rowJson() }
    }

    get("/mail/niti/{threadId}") {
        requireTeam()
        (mailThreads[param("threadId")] ?: notFound()).detailJson()
    }

    post("/mail/niti/{threadId}/prebrano") {
        requireTeam()
        (mailThreads[param("threadId")] ?: notFound()).unread = false
        Unit
    }

    // The reply goes to everyone else in the thread and joins it.
    post("/mail/niti/{threadId}/odgovor") {
        val me = requireTeam()
        val thread = mailThreads[param("threadId")] ?: notFound()
        val text = stringOrNull("besedilo")?.trim()?.ifEmpty { null } ?: badRequest("Vnesite besedilo")
        val to = thread.participants.filter { !it.equals(MAILBOX, ignoreCase = true) }
        thread.messages += StubMailMessage("POSLANO", MAILBOX, me.name, to, server.now(), text)
        Unit
    }

    post("/mail/novo") {
        val me = requireTeam()
        val to = strings("prejemniki").map { it.trim() }.filter { it.isNotEmpty() }
        if (to.isEmpty()) badRequest("Vnesite vsaj enega prejemnika")
        to.firstOrNull { !MAIL_ADDRESS.matches(it) }?.let { badRequest("Neveljaven naslov: $it") }
        val text = stringOrNull("besedilo")?.trim()?.ifEmpty { null } ?: badRequest("Vnesite besedilo")
        val thread = StubMailThread(newId("mt"), stringOrNull("zadeva")?.trim()?.ifEmpty { null })
        thread.messages += StubMailMessage("POSLANO", MAILBOX, me.name, to, server.now(), text)
        mailThreads[thread.id] = thread
        Unit
    }

    // Fetches what arrived at the mail server since the last sync.
    post("/mail/sinhroniziraj") {
        requireTeam()
        mailThreads.putAll(mailIncoming)
        mailIncoming.clear()
        Unit
    }
}
