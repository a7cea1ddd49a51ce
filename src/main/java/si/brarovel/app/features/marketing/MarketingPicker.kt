/*
 * Turns a content Uri picked from the gallery into a PickedMedia ready for upload. load branches
 * on the resolver's MIME type. Videos and recognised image types are passed through without
 * copying, with a normalised MIME type and a size taken from describe. Any other type is decoded
 * as a bitmap and re-encoded as a JPEG in a private folder under filesDir. Each failure throws
 * ApiException.Server with the item's index in the message.
 */
package si.brarovel.app.features.marketing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.time.LocalDate
import java.util.UUID
import si.brarovel.app.core.api.ApiException

object MarketingPicker {
    /**
     * The folder is created on every call; mkdirs simply returns false when it already exists.
     */
    private fun folder(ctx: Context) = File(ctx.filesDir, "MarketingUploads").apply { mkdirs() }

    /**
     * Maps accepted video types to one canonical MIME type, so "VIDEO/X-M4V" becomes "video/mp4";
     * null means the video is rejected.
     */
    private fun videoMime(type: String): String? = when (type.lowercase()) {
        "video/mp4", "video/m4v", "video/x-m4v" -> "video/mp4"
        "video/quicktime" -> "video/quicktime"
        "video/webm" -> "video/webm"
        else -> null
    }

    /**
     * Both heic and heif map to image/heic; null sends load down the decode-and-convert path.
     */
    private fun imageMime(type: String): String? = when (type.lowercase()) {
        "image/jpeg", "image/jpg" -> "image/jpeg"
        "image/png" -> "image/png"
        "image/webp" -> "image/webp"
        "image/heic", "image/heif" -> "image/heic"
        else -> null
    }

    /**
     * Any MIME type not listed, including image/jpeg, falls to "jpg".
     */
    private fun extensionFor(mime: String): String = when (mime) {
        "image/heic" -> "heic"; "image/png" -> "png"; "image/webp" -> "webp"
        "video/mp4" -> "mp4"; "video/quicktime" -> "mov"; "video/webm" -> "webm"
        else -> "jpg"
    }

    /**
     * Returns the display name and byte size, either of which may be null; query errors are
     * swallowed, so a failed query only leaves the values unset.
     */
    private fun describe(ctx: Context, uri: Uri): Pair<String?, Long?> {
        var name: String? = null
        var size: Long? = null
        runCatching {
            ctx.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { c ->
                if (c.moveToFirst()) {
                    val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = c.getColumnIndex(OpenableColumns.SIZE)
                    name = if (nameIndex >= 0 && !c.isNull(nameIndex)) c.getString(nameIndex) else null
                    size = if (sizeIndex >= 0 && !c.isNull(sizeIndex)) c.getLong(sizeIndex) else null
                }
            }
        }

        // Fall back to the descriptor length when the provider reports no usable size.
        if (size == null || size == 0L) {
            // A negative descriptor length counts as unknown, so a provider size of 0 is kept when
            // the descriptor also has no length.
            val assetLength = runCatching {
                ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { pfd ->
                    if (pfd.length >= 0) pfd.length else null
                }
            }.getOrElse { null }
            if (assetLength != null) size = assetLength
        }

        return name to size
    }

    fun load(ctx: Context, uri: Uri, index: Int): PickedMedia {
        // A null type becomes an empty string, which matches neither branch and ends in the
        // decoding path.
        val sourceType = ctx.contentResolver.getType(uri).orEmpty()
        val today = LocalDate.now().toString()

        if (sourceType.startsWith("video/")) {
            val mime = videoMime(sourceType)
                ?: throw ApiException.Server("Video $index: dovoljeni so MP4, MOV in WebM.")
            val info = describe(ctx, uri)
            // Only a missing size is rejected; a size of 0 is accepted.
            val size = info.second ?: throw ApiException.Server("Video $index iz galerije ni bilo mogoče prebrati.")
            // A blank or missing name is replaced by a generated one, e.g. index 2 as MP4 gives
            // "video-<ISO date>-2.mp4".
            val name = info.first?.takeIf { it.isNotBlank() } ?: "video-$today-$index.${extensionFor(mime)}"
            return PickedMedia(uri, null, name, mime, size)
        }

        val knownImageMime = imageMime(sourceType)
        if (knownImageMime != null) {
            // Images never keep the provider's name; only the size is used from describe.
            val size = describe(ctx, uri).second
                ?: throw ApiException.Server("Slike $index iz galerije ni bilo mogoče prebrati.")
            return PickedMedia(
                uri = uri,
                copy = null,
                fileName = "slika-$today-$index.${extensionFor(knownImageMime)}",
                mimeType = knownImageMime,
                size = size
            )
        }

        val stream = runCatching { ctx.contentResolver.openInputStream(uri) }.getOrNull()
            ?: throw ApiException.Server("Slike $index iz galerije ni bilo mogoče prebrati.")
        // use closes the stream after decoding; decodeStream returns null for data it cannot
        // decode.
        val bitmap = stream.use(BitmapFactory::decodeStream)
            ?: throw ApiException.Server("Slike $index ni bilo mogoče pretvoriti v JPEG.")

        // A random UUID name keeps repeated conversions from overwriting each other's files.
        val converted = File(folder(ctx), "marketing-${UUID.randomUUID()}.jpg")
        try {
            converted.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
            }
        } catch (e: Exception) {
            // The partly written file is removed so a failed conversion leaves nothing in the
            // folder.
            converted.delete()
            throw ApiException.Server("Slike $index ni bilo mogoče pretvoriti v JPEG.")
        } finally {
            // Recycling in finally frees the bitmap's pixel memory whether compression succeeded
            // or failed.
            bitmap.recycle()
        }

        // The size is read from the written JPEG rather than from the source.
        return PickedMedia(
            uri = uri,
            copy = converted,
            fileName = "slika-$today-$index.jpg",
            mimeType = "image/jpeg",
            size = converted.length()
        )
    }
}
