/*
 * Stores the inputs to loadMarketingFiles so that a later coroutine can run that load with no
 * arguments, passing on the same MutableState holders the caller gave it.
 */
package si.brarovel.app.features.marketing

import androidx.compose.runtime.MutableState

class MarketingEventScreenLoader(
    private val review: Boolean,
    private val event: MarketingEvent,
    private val montaze: MutableState<List<MarketingFile>?>,
    private val files: MutableState<List<MarketingFile>?>,
    private val error: MutableState<String?>
) {
    /**
     * Because this is a suspend function, it can only be called from a coroutine or from another
     * suspend function.
     */
    suspend fun load() {
        loadMarketingFiles(
            review = this.review,
            event = this.event,
            montaze = this.montaze,
            files = this.files,
            error = this.error
        )
    }
}
