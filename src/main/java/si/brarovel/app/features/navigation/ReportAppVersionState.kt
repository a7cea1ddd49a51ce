package si.brarovel.app.features.navigation

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.models.AppVersionReport

/**
 * Reports the installed app version; a pending update ends up in [pendingUpdate].
 */
internal suspend fun reportAppVersionState(pendingUpdate: MutableState<AppVersionReport?>) {
    // The caller's state object is passed through as is, so a reported update lands in it.
    reportAppVersion(pendingUpdate)
}
