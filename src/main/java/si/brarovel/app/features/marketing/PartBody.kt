/*
 * Streams length bytes of a picked file, starting at offset, as an OkHttp request body for one
 * multipart part. It reads in 256 KiB chunks, so the whole file is never held in memory, and
 * reports the bytes sent in this part after each chunk.
 */
package si.brarovel.app.features.marketing

import android.content.Context
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** Streams one byte-range of an opened file as the body of a single multipart part (no whole-file RAM). */
internal class PartBody(
    private val context: Context,
    private val media: PickedMedia,
    private val offset: Long,
    private val length: Long,
    private val onProgress: (Long) -> Unit,
) : RequestBody() {
    /**
     * With no media type, OkHttp sends no Content-Type for this body.
     */
    override fun contentType(): MediaType? = null
    /**
     * A known length lets OkHttp send a Content-Length header instead of chunked encoding.
     */
    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        media.openAt(context, offset).use { stream ->
            val buffer = ByteArray(256 * 1024)
            var sent = 0L
            while (sent < length) {
                // Reads never pass the part's end; for a 300 KiB part, the first read asks for 256
                // KiB and the second for 44 KiB.
                val want = minOf(buffer.size.toLong(), length - sent).toInt()
                val read = stream.read(buffer, 0, want)
                // End of stream before length means the file got shorter, so the part fails rather
                // than going out short.
                if (read < 0) throw IOException("Datoteka se je med nalaganjem skrajšala.")
                sink.write(buffer, 0, read)
                sent += read
                // The count is relative to this part, and the caller adds the offset.
                onProgress(sent)
            }
        }
    }
}
