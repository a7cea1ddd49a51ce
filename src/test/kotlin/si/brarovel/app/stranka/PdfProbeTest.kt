package si.brarovel.app.stranka

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Test
import si.brarovel.app.core.ui.PdfTools
import si.brarovel.stub.simplePdf

class PdfProbeTest : si.brarovel.app.AppTest() {
    @Test fun probe() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val bytes = simplePdf(listOf("Ponudba: Test", "Cena: 100 EUR"))
        try {
            val jpeg = runBlocking { PdfTools.firstPageJpeg(ctx, bytes) }
            println("PROBE JPEG $jpeg")
        } catch (t: Throwable) { println("PROBE THROWN $t") }
        try {
            runBlocking { PdfTools.renderPages(ctx, bytes) }
        } catch (t: Throwable) { println("PROBE RENDER THROWN $t ${t.cause}") }
    }
}
