// The app's start, for a person to try it here: the stub server, then BraroVelApp and MainActivity
// in Robolectric as a device would run them. Prints the first screen's texts and writes a
// screenshot to target/start.png. Not part of the app; run as the README says.
package si.brarovel.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import si.brarovel.app.AppTest
import si.brarovel.app.core.api.Session

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun run() {
        val scenario = start()
        compose.waitUntil(10_000) { Session.state != Session.State.Loading }
        compose.waitForIdle()
        println("Prvi zaslon (${server.baseUrl}):")
        texts().forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Posnetek zaslona: target/start.png")
    }
}
