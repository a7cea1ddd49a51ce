package si.brarovel.app.core.api

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import si.brarovel.app.core.models.AppNotification

/** Število neprebranih obvestil; osveži se ob klicu in periodično med [poll]. */
class NotificationsStore {
    var unread: Int by mutableIntStateOf(0)
        private set

    /** Prebere obvestila in prešteje neprebrana; ob napaki obdrži prejšnje število. */
    suspend fun refresh() {
        try {
            unread = Api.get<List<AppNotification>>("/notifications").count { it.readAt == null }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Brez povezave ostane zadnje znano število.
        }
    }

    /** Osvežuje, dokler se klicoča korutina ne prekine. */
    suspend fun poll() {
        while (true) {
            refresh()
            delay(30_000)
        }
    }

    fun reset() {
        unread = 0
    }
}
