package si.brarovel.app.features.klepet

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import si.brarovel.app.core.api.ApiException

/** Izbrana slika, pripravljena za nalaganje v klepet. */
object ChatImage {
    class Prepared(
        val bytes: ByteArray,
        val mimeType: String,
        val fileName: String,
        val width: Int,
        val height: Int,
        val thumbnail: ImageBitmap,
    )

    /** Prebere sliko iz [uri]: bajti v izvirni obliki, vrsta in mere po vsebini, pomanjšana sličica. */
    suspend fun prepare(context: Context, uri: Uri): Prepared = withContext(Dispatchers.IO) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw ApiException.Server("Slike ni mogoče prebrati.")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw ApiException.Server("Datoteka ni slika.")
        // The thumbnail is decoded at about 256 px on the longer side.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 256) sample *= 2
        val thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw ApiException.Server("Datoteka ni slika.")
        val mimeType = bounds.outMimeType ?: "image/jpeg"
        Prepared(
            bytes, mimeType, "slika." + mimeType.substringAfter('/'),
            bounds.outWidth, bounds.outHeight, thumbnail.asImageBitmap(),
        )
    }
}
