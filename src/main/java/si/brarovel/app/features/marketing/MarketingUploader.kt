package si.brarovel.app.features.marketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.ApiException
import si.brarovel.app.core.api.body

/**
 * Naloži en zbiralčen medij za rezervacijo. Strežnik vrne cilj za nalaganje, datoteka gre nato
 * neposredno nanj, na koncu pa sledi ločena potrditev.
 *
 * Manjše datoteke gredo v EN PUT, večje (nad [MULTIPART_THRESHOLD]) pa po kosih; za vsak kos je
 * mogoče zahtevati svež podpisan URL.
 */
object MarketingUploader {

    @Serializable
    data class MultipartFile(val id: String)

    @Serializable
    data class MultipartStart(
        val file: MultipartFile,
        val uploadId: String,
        val partSize: Long,
        val partCount: Int,
        val urls: List<String>,
    )

    /**
     * The defaults let a response without these fields decode as empty.
     */
    @Serializable
    data class PartsResponse(val uploaded: List<Int> = emptyList(), val urls: Map<String, String> = emptyMap())

    @Serializable
    data class Ticket(val id: String, val uploadUrl: String)

    /**
     * Načrt poteka: [Single] = en PUT na [Ticket.uploadUrl], [Parts] = nalaganje po kosih.
     */
    sealed class Plan(val assetId: String) {
        class Single(val ticket: Ticket) : Plan(ticket.id)
        /**
         * The asset id is the server file id returned when the upload in parts starts.
         */
        class Parts(val start: MultipartStart) : Plan(start.file.id)
    }

    /**
     * Pripravi nalaganje. Nad [MULTIPART_THRESHOLD] najprej poskusi nalaganje po kosih; če strežnik te
     * poti ne pozna (»Cannot POST …«), pade nazaj na en PUT, ki pa zmore največ [SINGLE_PUT_MAX_BYTES].
     */
    suspend fun prepare(bookingId: String, media: PickedMedia, vrsta: String? = null): Plan {
        // Zero or negative sizes are rejected before any request is sent.
        if (media.size <= 0) throw ApiException.Server("${media.fileName}: datoteka je prazna.")
        if (media.size > MAX_BYTES) throw ApiException.Server("${media.fileName}: datoteka je prevelika (največ 50 GB).")
        val body = body(
            *listOfNotNull(
                "fileName" to media.fileName, "mimeType" to media.mimeType, "sizeBytes" to media.size,
                vrsta?.let { "vrsta" to it },
            ).toTypedArray(),
        )
        // The check is strictly greater. A file of exactly 24 MiB (25,165,824 bytes) still goes as
        // a single PUT.
        if (media.size > MULTIPART_THRESHOLD) {
            val parts = try {
                Api.json.decodeFromString(
                    MultipartStart.serializer(),
                    Api.request("/bookings/$bookingId/marketing/po-kosih", "POST", body ?: JsonObject(emptyMap()))
                        .decodeToString().ifBlank { "{}" },
                )
            } catch (e: ApiException.Server) {
                // Only a server error saying "Cannot POST" means the route for uploading in parts
                // is missing and falls back to a single PUT. Any other error is rethrown.
                if (e.message?.contains("Cannot POST") == true) {
                    // strežnik poti po kosih ne pozna → en PUT, ta pa je omejen na 4 GB
                    if (media.size > SINGLE_PUT_MAX_BYTES)
                        throw ApiException.Server(
                            "${media.fileName}: datoteka je prevelika (največ 4 GB).")
                } else {
                    throw e
                }
                // Null means fall back to a single PUT. The check above has already rejected files
                // over 4 GiB.
                null
            }
            if (parts != null) return Plan.Parts(parts)
        }
        val ticket = Api.json.decodeFromString(
            Ticket.serializer(),
            Api.request("/bookings/$bookingId/marketing/upload-url", "POST", body ?: JsonObject(emptyMap()))
                .decodeToString().ifBlank { "{}" },
        )
        return Plan.Single(ticket)
    }

    /** Potrdi naloženo vsebino. */
    suspend fun confirm(bookingId: String, assetId: String) {
        Api.send("/bookings/$bookingId/marketing/$assetId/confirm", "POST")
    }

    /**
     * Zahteva svež podpisan URL za en kos nalaganja.
     */
    suspend fun freshPartUrl(bookingId: String, assetId: String, uploadId: String, part: Int): String {
        // Only one part number is requested, so the response should sign just that part.
        val partsBody = body("uploadId" to uploadId, "partNumbers" to listOf(part))
        val r = Api.json.decodeFromString(
            PartsResponse.serializer(),
            Api.request("/bookings/$bookingId/marketing/$assetId/deli", "POST", partsBody ?: JsonObject(emptyMap()))
                .decodeToString().ifBlank { "{}" },
        )
        // Keys in urls are part numbers as strings, so part 3 is looked up as "3". A missing key
        // throws instead of returning a null URL.
        return r.urls[part.toString()]
            ?: throw ApiException.Server("Strežnik ni podpisal kosa $part.")
    }

    /** Zaključi nalaganje po kosih. */
    suspend fun complete(bookingId: String, assetId: String, uploadId: String) {
        Api.send(
            "/bookings/$bookingId/marketing/$assetId/dokoncaj", "POST",
            body("uploadId" to uploadId),
        )
    }

    /** Nad to velikostjo se nalaga po kosih. */
    const val MULTIPART_THRESHOLD = 24L * 1024 * 1024  // 24 MiB
    // Največja dovoljena velikost datoteke
    const val MAX_BYTES = 50L * 1024 * 1024 * 1024     // 50 GB

    // En PUT je omejen na 4 GiB
    const val SINGLE_PUT_MAX_BYTES = 4L * 1024 * 1024 * 1024  // 4 GiB
}
