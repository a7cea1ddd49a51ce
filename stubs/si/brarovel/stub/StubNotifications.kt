// Stand-in for the backend's notification endpoints, used by tests and
// the start; not part of the app.
package si.brarovel.stub

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/** Notifications as the app's `AppNotification` reads them, plus the owner's "userId". */
val StubServer.notifications: MutableMap<String, JsonObject> get() = table("notifications")

/**
 * Creates a notification for [userId], as the backend does when something happens (other areas call
 * this from their actions). [screen] and [id] are the target the app opens (`data`).
 */
fun StubServer.notify(
    userId: String, type: String, title: String, body: String, screen: String? = null, id: String? = null,
): JsonObject {
    val nid = newId("n")
    return obj(
        "id" to nid, "userId" to userId, "type" to type, "title" to title, "body" to body,
        "data" to obj("screen" to screen, "id" to id), "readAt" to null, "createdAt" to now(),
    ).also { notifications[nid] = it }
}

/** [notify] for every active team user who may see [section] (default sections by role). */
fun StubServer.notifyTeam(section: String, type: String, title: String, body: String, screen: String? = null, id: String? = null) {
    users.values.filter { it.isActive && it.role.isTeam && it.sees(section) }
        .forEach { notify(it.id, type, title, body, screen, id) }
}

private val STAFF_HIDDEN = setOf("ponudba", "photobooth", "finance", "racuni", "marketing")

/** The app's section rule (AppModule.defaultSectionKeys) for team users. */
private fun StubUser.sees(section: String): Boolean = when {
    role == StubUser.Role.ADMIN -> true
    sections != null -> section in sections!!
    else -> section !in STAFF_HIDDEN
}

/** The latest released app (`AppVersionReport.latest`); a test may raise it to offer an update. */
var StubServer.latestRelease: JsonObject
    get() = table<JsonObject>("appRelease")["latest"]!!
    set(value) { table<JsonObject>("appRelease")["latest"] = value }

/** The bytes served at /android/brarovel.apk; null makes the download fail (404). */
var StubServer.apk: ByteArray?
    get() = table<ByteArray>("apk")["file"]
    set(value) { if (value == null) table<ByteArray>("apk").remove("file") else table<ByteArray>("apk")["file"] = value }

private fun JsonObject.owner(): String? = this["userId"]?.jsonPrimitive?.content

internal fun StubServer.notificationsRoutes() {
    /** Registered push tokens: token → {token, platform, appVersion, userId}. */
    val devices = table<JsonObject>("pushDevices")

    /** Versions reported by the app: user id → {platform, version, build, at}. */
    val versions = table<JsonObject>("appVersions")
    onReset {
        latestRelease = obj("version" to "1.0.4", "build" to 5)
        apk = ByteArray(256 * 1024) { (it % 251).toByte() }
    }

    get("/notifications") {
        val me = user
        notifications.values.filter { it.owner() == me.id }.reversed()
    }

    post("/notifications/read-all") {
        val me = user
        val now = server.now()
        notifications.values.filter { it.owner() == me.id && it["readAt"] == JsonNull }
            .forEach { notifications[it["id"]!!.jsonPrimitive.content] = it.with("readAt" to now) }
        obj("ok" to true)
    }

    post("/notifications/{id}/read") {
        val me = user
        val n = notifications[param("id")]?.takeIf { it.owner() == me.id } ?: notFound("Obvestilo ne obstaja")
        if (n["readAt"] == JsonNull) notifications[param("id")] = n.with("readAt" to server.now())
        obj("ok" to true)
    }

    post("/notifications/devices") {
        val me = user
        val token = string("token")
        devices[token] = obj(
            "token" to token, "platform" to stringOrNull("platform"), "appVersion" to stringOrNull("appVersion"),
            "userId" to me.id,
        )
        status = 201
        obj("ok" to true)
    }

    delete("/notifications/devices/{token}") {
        user
        devices.remove(param("token"))
        obj("ok" to true)
    }

    post("/app/version") {
        val me = user
        val build = int("build")
        versions[me.id] = obj(
            "platform" to stringOrNull("platform"), "version" to stringOrNull("version"), "build" to build, "at" to server.now(),
        )
        val latest = server.latestRelease
        val newer = latest["build"]!!.jsonPrimitive.int > build
        obj("latest" to latest, "updateAvailable" to newer, "url" to if (newer) "${server.webUrl}/android/brarovel.apk" else null)
    }

    raw("GET", "/android/brarovel.apk") {
        Reply(200, "application/vnd.android.package-archive", server.apk ?: notFound("Datoteke ni"))
    }
}
