/*
 * Wraps a ChatStore as a DisposableEffectResult, so disposing the effect disposes the store.
 */
package si.brarovel.app.features.navigation

import androidx.compose.runtime.DisposableEffectResult
import si.brarovel.app.core.chat.ChatStore

internal fun chatDisposable(chat: ChatStore): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        chat.dispose()
    }
}
