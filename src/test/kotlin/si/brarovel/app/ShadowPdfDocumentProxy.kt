package si.brarovel.app

import android.graphics.Bitmap
import android.graphics.pdf.PdfDocumentProxy
import android.graphics.pdf.models.jni.LoadPdfResult
import android.graphics.pdf.models.jni.PdfStatus
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * PdfRenderer's native side (pdfium) is not part of Robolectric. This stand-in opens a document
 * that has the PDF header, pages and the end marker, and counts its pages; rendering leaves the
 * page white. Registered for every test in robolectric.properties.
 */
@Implements(PdfDocumentProxy::class, isInAndroidSdk = false)
class ShadowPdfDocumentProxy {
    @Implementation fun getPageWidth(page: Int): Int = 595
    @Implementation fun getPageHeight(page: Int): Int = 842
    @Implementation fun render(
        page: Int, bitmap: Bitmap, left: Int, top: Int, right: Int, bottom: Int,
        matrix: FloatArray?, mode: Int, flags: Int, annotations: Boolean,
    ): Boolean = true
    @Implementation fun retainPage(page: Int) {}
    @Implementation fun releasePage(page: Int) {}
    @Implementation fun isPdfLinearized(): Boolean = false
    @Implementation fun destroy() {}

    companion object {
        @JvmStatic @Implementation fun loadLibPdf() {}

        @JvmStatic @Implementation fun createFromFd(fd: Int, password: String?): LoadPdfResult {
            val text = File("/proc/self/fd/$fd").readBytes().toString(Charsets.ISO_8859_1)
            val pages = Regex("/Type\\s*/Page(?![a-zA-Z])").findAll(text).count()
            if (!text.startsWith("%PDF-") || !text.trimEnd().endsWith("%%EOF") || pages == 0) {
                return LoadPdfResult(PdfStatus.PDF_ERROR.number, null, 0f)
            }
            val ctor = PdfDocumentProxy::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            ctor.isAccessible = true
            return LoadPdfResult(PdfStatus.LOADED.number, ctor.newInstance(1L, pages), text.length / 1024f)
        }
    }
}
