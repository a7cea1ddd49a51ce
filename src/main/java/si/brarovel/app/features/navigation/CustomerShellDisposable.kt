package si.brarovel.app.features.navigation

import androidx.compose.runtime.DisposableEffectResult

import si.brarovel.app.core.chat.ChatStore

/**
 * Releases the chat store when the shell's `DisposableEffect` leaves composition.
 */
internal class CustomerShellDisposable(
    private val chat: ChatStore,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = chat.dispose()
}
