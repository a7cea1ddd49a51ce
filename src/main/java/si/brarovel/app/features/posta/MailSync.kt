package si.brarovel.app.features.posta

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.api.Api

// Ob osvežitvi najprej prosimo strežnik za sinhronizacijo (POST /mail/sinhroniziraj),
// šele potem znova naložimo sporočila.
internal suspend fun syncMail(state: MailState, refreshing: MutableState<Boolean>) {
    refreshing.value = true
    try {
        // A failed sync request is swallowed, so the messages are still reloaded.
        runCatching { Api.send("/mail/sinhroniziraj", "POST") }   // tiho
        state.load()
    } finally {
        // This runs even if loading throws or is cancelled, so the spinner never stays on.
        refreshing.value = false
    }
}
