/*
 * Hosts the Compose UI by wrapping the base context in SL.locale and drawing edge to edge under
 * transparent dark system bars. It passes the launching intent to PushRouter, then shows
 * RootScreen inside BraroVelTheme while restoring the session once. Intents that arrive later go
 * to PushRouter as well.
 */
package si.brarovel.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.ui.BraroVelTheme
import si.brarovel.app.core.ui.SL
import si.brarovel.app.features.navigation.RootScreen

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(base: Context) {
        // Copies the incoming configuration so the original is not changed, and overrides only its
        // locale, so resources resolve in SL.locale.
        val cfg = Configuration(base.resources.configuration).apply { setLocale(SL.locale) }
        super.attachBaseContext(base.createConfigurationContext(cfg))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // Handles the intent that started the activity, while onNewIntent covers intents that
        // arrive after it is already running.
        PushRouter.handle(intent)
        setContent {
            BraroVelTheme {
                // Obnovi prijavo ob zagonu.
                LaunchedEffect(Unit) { Session.restore() }
                RootScreen()
            }
        }
    }

    /** Obravnava push klika, ko je aplikacija že odprta. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        PushRouter.handle(intent)
    }
}
