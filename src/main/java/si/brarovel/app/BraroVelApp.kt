/*
 * At process start, sets the default locale to SL.locale, then initializes SecureStore and
 * PushManager with the application context, in that order.
 */
package si.brarovel.app

import android.app.Application
import android.content.Context
import java.util.Locale
import si.brarovel.app.core.push.PushManager
import si.brarovel.app.core.storage.SecureStore
import si.brarovel.app.core.ui.SL

class BraroVelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Locale.setDefault(SL.locale)
        SecureStore.init(this)
        PushManager.init(this)
    }
}
