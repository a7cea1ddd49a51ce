package si.brarovel.app.features.marketing

import androidx.compose.runtime.MutableState

class MarketingEventScreenLoader2(
    private val review: Boolean,
    private val event: MarketingEvent,
    private val montaze: MutableState<List<MarketingFile>>,
    private val files: MutableState<List<MarketingFile>>,
    private val error: MutableState<String>
) {
    /**
     * Suspending, so it needs a coroutine. montaze, files and error are the caller's own state
     * holders, so updates reach their owners.
     */
    suspend fun invokeSuspend() {
        MarketingEventScreenLoad(
            review = this.review,
            event = this.event,
            montaze = this.montaze,
            files = this.files,
            error = this.error
        )
    }
}
