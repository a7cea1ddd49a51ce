/*
 * Renders PDF bytes to bitmaps or a first-page JPEG, and shares them with other apps. PdfRenderer
 * reads from a file descriptor, not a byte array. So both render functions first copy the bytes
 * into a cache temp file, render on the IO dispatcher through draw, and delete the file in
 * finally. share instead writes a file that it keeps, under the cache folder, and offers it
 * through a FileProvider URI.
 */
package si.brarovel.app.core.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Direktno iz PDF-ja: strani za pregled, miniatura prve strani, deljenje. */
object PdfTools {

    /**
     * createTempFile picks a unique name, so concurrent renders never share a file. The caller
     * must delete it.
     */
    private fun temp(context: Context, bytes: ByteArray): File =
        File.createTempFile("pdf", ".pdf", context.cacheDir).also { it.writeBytes(bytes) }

    /** Vse strani kot Bitmape. */
    suspend fun renderPages(context: Context, bytes: ByteArray, width: Int = 1400): List<Bitmap> =
        withContext(Dispatchers.IO) {
            val file = temp(context, bytes)
            try {
                val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                fd.use { desc ->
                    PdfRenderer(desc).use { renderer ->
                        (0 until renderer.pageCount).map { i ->
                            renderer.openPage(i).use { page -> draw(page, width) }
                        }
                    }
                }
            } finally {
                // The file is removed even when rendering throws. Errors still reach the caller
                // here, unlike in firstPageJpeg.
                file.delete()
            }
        }

    /** Miniatura prve strani kot JPEG; ob napaki ali praznem dokumentu null. */
    suspend fun firstPageJpeg(context: Context, bytes: ByteArray, width: Int = 720): ByteArray? =
        withContext(Dispatchers.IO) {
            val file = temp(context, bytes)
            try {
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { desc ->
                    PdfRenderer(desc).use { renderer ->
                        if (renderer.pageCount == 0) return@use null
                        val bmp = renderer.openPage(0).use { page -> draw(page, width) }
                        val out = ByteArrayOutputStream()
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
                        out.toByteArray()
                    }
                }
            } catch (e: Exception) {
                // Any failure, such as damaged PDF bytes, becomes null instead of an exception.
                null
            } finally {
                file.delete()
            }
        }

    private fun draw(page: PdfRenderer.Page, width: Int): Bitmap {
        // The height keeps the page's aspect ratio. For example, width 1400 on a 595×842 page
        // gives 1400*842/595 = 1981. maxOf guards against a zero page width.
        val height = (width * page.height.toFloat() / maxOf(page.width, 1)).toInt()
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Areas the page leaves unpainted would otherwise stay transparent.
        bmp.eraseColor(android.graphics.Color.WHITE)
        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        return bmp
    }

    /** Skupna raba PDF-ja prek sistemskega seznama aplikacij. */
    fun share(context: Context, bytes: ByteArray, fileName: String) {
        val dir = File(context.cacheDir, "deljeno").apply { mkdirs() }
        // Sharing the same fileName again overwrites the earlier file.
        val out = File(dir, fileName).apply { writeBytes(bytes) }
        // The authority must match the app's FileProvider declaration, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", out)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets a non-Activity context start the chooser.
        context.startActivity(
            Intent.createChooser(intent, fileName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
