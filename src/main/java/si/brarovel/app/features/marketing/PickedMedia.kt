/*
 * Gives read access to a picked file. It reads the local copy when one exists and otherwise opens
 * the content URI through the ContentResolver. open returns a stream from the start, and openAt
 * returns one positioned at a byte offset by seeking a channel first and skipping as a fallback.
 * removeCopy deletes the copy but keeps the field set, so call it only after all reads are done.
 */
package si.brarovel.app.features.marketing

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import si.brarovel.app.core.api.ApiException

// Izbrana datoteka (prek file pickerja). Če obstaja lokalna kopija, se bere iz nje,
// sicer neposredno iz content URI-ja.
class PickedMedia(
    val uri: Uri,
    val copy: File?,
    val fileName: String,
    val mimeType: String,
    val size: Long,
) {
    @Throws(FileNotFoundException::class)
    fun open(context: Context): InputStream {
        copy?.let { return FileInputStream(it) }
        return context.contentResolver.openInputStream(uri)
            ?: throw ApiException.Server("$fileName: datoteke ni mogoče prebrati.")
    }

    // Odpre tok, postavljen na dani premik.
    @Throws(IOException::class)
    fun openAt(context: Context, offset: Long): InputStream {
        copy?.let {
            val stream = FileInputStream(it)
            stream.channel.position(offset)
            return stream
        }

        // Any exception from openFileDescriptor becomes null, so a failed descriptor drops through
        // to the skip path instead of throwing.
        runCatching { context.contentResolver.openFileDescriptor(uri, "r") }.getOrNull()?.let { descriptor ->
            val stream = ParcelFileDescriptor.AutoCloseInputStream(descriptor)
            try {
                stream.channel.position(offset)
                return stream
            } catch (_: Exception) {
                // A descriptor that cannot seek is closed here, and the skip path below reopens
                // the source.
                stream.close()
            }
        }

        // Ponudnik ne podpira iskanja: preskoči do premika.
        val stream = open(context)
        var skipped = 0L
        while (skipped < offset) {
            // skip may move fewer bytes than asked, so reaching offset 1000 might take 600 then
            // 400; a step of zero or less means no progress, and the loop ends with an error.
            val step = stream.skip(offset - skipped)
            if (step <= 0L) {
                stream.close()
                throw IOException("$fileName: datoteke ni mogoče brati od sredine.")
            }
            skipped += step
        }
        return stream
    }

    fun removeCopy() {
        copy?.delete()
    }
}
