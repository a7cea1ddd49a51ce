/*
 * Deletes one marketing file through the API, then calls onChanged so the caller can refresh. Any
 * failure becomes a user-facing message in the error state.
 */
package si.brarovel.app.features.marketing

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage

internal suspend fun deleteMarketingFile(file: MarketingFile, onChanged: () -> Unit, error: MutableState<String?>) {
    try {
        Api.send("/bookings/${file.bookingId}/marketing/${file.id}", "DELETE")
        onChanged()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage
    }
}
