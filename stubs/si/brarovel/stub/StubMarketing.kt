// Stand-in for the backend's marketing endpoints, used by tests and the start;
// not part of the app.
package si.brarovel.stub

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * One uploaded file of a past event; listed in the app's `MarketingFile` shape once confirmed.
 * An upload in parts keeps its parts until dokoncaj joins them into [stored].
 */
class MarketingAsset(
    val id: String,
    val bookingId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val vrsta: String?,
    val uploader: StubUser,
    var stored: Upload,
    val uploadId: String? = null,
    val parts: MutableMap<Int, Upload> = sortedMapOf(),
    var confirmed: Boolean = false,
    val createdAt: Instant = Instant.now(),
)

internal val StubServer.marketingAssets get() = table<MarketingAsset>("marketingAssets")

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

internal fun StubServer.marketingRoutes() {
    val assets = marketingAssets
    val bookings = table<JsonObject>("bookings")
    /** Parts of an upload in parts are this big (the last one smaller). */
    val partSize = 10L * 1024 * 1024
    /** How many part URLs the start hands out; later parts are signed through /deli. */
    val firstUrls = 2

    fun MarketingAsset.json() = obj(
        "id" to id, "bookingId" to bookingId, "fileName" to fileName, "note" to null, "mimeType" to mimeType,
        "isVideo" to mimeType.startsWith("video/"), "sizeBytes" to sizeBytes, "url" to stored.url,
        "uploadedBy" to uploader.name, "uploadedById" to uploader.id, "createdAt" to createdAt,
        "vrsta" to vrsta, "reviewStatus" to if (vrsta == "montaza") "CAKA" else null, "commentCount" to 0,
    )

    fun Call.pastBooking(): JsonObject {
        val b = bookings[param("bookingId")] ?: notFound("Dogodek ne obstaja")
        if (parseDay(b.str("eventDate")!!) >= LocalDate.now(clock)) badRequest("Dogodek še ni mimo")
        return b
    }

    fun Call.asset(): MarketingAsset =
        assets[param("assetId")]?.takeIf { it.bookingId == param("bookingId") } ?: notFound("Datoteka ne obstaja")

    get("/marketing/dogodki") {
        requireTeam()
        val today = LocalDate.now(clock)
        bookings.values
            .filter { parseDay(it.str("eventDate")!!) < today && it.str("status") != "ODPOVEDANO" }
            .map { b ->
                val files = assets.values.filter { it.bookingId == b.str("id") && it.confirmed }
                val own = files.filter { it.vrsta == null }
                obj(
                    "id" to b["id"], "eventType" to b["eventType"], "eventDate" to b["eventDate"],
                    "startTime" to b["startTime"], "venue" to b["venue"], "guestCount" to b["guestCount"],
                    "clientName" to ((b["client"] as? JsonObject)?.str("name") ?: "Dogodek"),
                    "videoCount" to own.count { it.mimeType.startsWith("video/") },
                    "imageCount" to own.count { !it.mimeType.startsWith("video/") },
                    "montazaCount" to files.count { it.vrsta == "montaza" },
                    "montazaCakaCount" to files.count { it.vrsta == "montaza" },
                )
            }
            .filter { query["gradivo"] != "1" || it["videoCount"] != JsonPrimitive(0) || it["imageCount"] != JsonPrimitive(0) }
            .sortedByDescending { it.str("eventDate") }
    }

    // The event's files: ?vrsta=montaza gives the edited videos waiting for review.
    get("/bookings/{bookingId}/marketing") {
        requireTeam()
        pastBooking()
        val vrsta = query["vrsta"]
        assets.values.filter { it.bookingId == param("bookingId") && it.confirmed && it.vrsta == vrsta }.map { it.json() }
    }

    fun Call.newAsset(uploadId: String?): MarketingAsset {
        val uploader = requireTeam()
        pastBooking()
        val size = long("sizeBytes")
        if (size <= 0) badRequest("Datoteka je prazna")
        return MarketingAsset(
            server.newId("m"), param("bookingId"), string("fileName"), string("mimeType"), size,
            stringOrNull("vrsta"), uploader, server.newUpload(), uploadId, createdAt = server.now(),
        ).also { assets[it.id] = it }
    }

    post("/bookings/{bookingId}/marketing/upload-url") {
        val a = newAsset(null)
        obj("id" to a.id, "uploadUrl" to a.stored.uploadUrl)
    }

    post("/bookings/{bookingId}/marketing/po-kosih") {
        val a = newAsset(server.randomToken(12))
        val count = ((a.sizeBytes + partSize - 1) / partSize).toInt()
        val urls = (1..minOf(count, firstUrls)).map { n -> server.newUpload().also { a.parts[n] = it }.uploadUrl }
        obj("file" to obj("id" to a.id), "uploadId" to a.uploadId, "partSize" to partSize, "partCount" to count, "urls" to urls)
    }

    post("/bookings/{bookingId}/marketing/{assetId}/deli") {
        requireTeam()
        val a = asset()
        if (a.uploadId == null || string("uploadId") != a.uploadId) badRequest("Neznano nalaganje")
        val wanted = (body["partNumbers"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.toIntOrNull() }
        obj(
            "uploaded" to a.parts.filterValues { it.bytes != null }.keys.toList(),
            "urls" to wanted.associate { n -> n.toString() to a.parts.getOrPut(n) { server.newUpload() }.uploadUrl },
        )
    }

    post("/bookings/{bookingId}/marketing/{assetId}/dokoncaj") {
        requireTeam()
        val a = asset()
        if (a.uploadId == null || string("uploadId") != a.uploadId) badRequest("Neznano nalaganje")
        val joined = a.parts.values.fold(ByteArray(0)) { all, p -> all + (p.bytes ?: badRequest("Manjka kos datoteke")) }
        if (joined.size.toLong() != a.sizeBytes) badRequest("Velikost se ne ujema")
        a.stored.bytes = joined
        a.stored.contentType = a.mimeType
        Unit
    }

    post("/bookings/{bookingId}/marketing/{assetId}/confirm") {
        requireTeam()
        val a = asset()
        if (a.stored.bytes?.size?.toLong() != a.sizeBytes) badRequest("Datoteka ni naložena")
        a.confirmed = true
        Unit
    }

    get("/bookings/{bookingId}/marketing/{assetId}/prenos") {
        requireTeam()
        val a = asset().takeIf { it.confirmed } ?: notFound("Datoteka ne obstaja")
        obj("url" to a.stored.url, "fileName" to a.fileName)
    }

    delete("/bookings/{bookingId}/marketing/{assetId}") {
        val u = requireTeam()
        val a = asset()
        if (u.role != StubUser.Role.ADMIN && a.uploader.id != u.id) forbidden()
        assets.remove(a.id)
        Unit
    }
}
