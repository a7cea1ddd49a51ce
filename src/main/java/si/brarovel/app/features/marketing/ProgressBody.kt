/*
 * Streams a PickedMedia as a one-shot OkHttp request body, reading it from the start in 256 KiB
 * chunks and reporting the running byte total after each write.
 */
package si.brarovel.app.features.marketing

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

// Pošlje datoteko po kosih po 256 KiB in po vsakem kosu javi skupno število poslanih bajtov.
class ProgressBody(
    private val context: Context,
    private val media: PickedMedia,
    private val onProgress: (Long) -> Unit,
) : RequestBody() {

    override fun contentType() = media.mimeType.toMediaType()

    /**
     * The declared length is taken from media.size, not counted from the stream.
     */
    override fun contentLength() = media.size

    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(256 * 1024)
        var total = 0L
        media.open(context).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                total += read
                onProgress(total)
            }
        }
    }

    /**
     * OkHttp will not replay a one-shot body on a retry.
     */
    override fun isOneShot() = true
}
