/*
 * Holds one MarketingEvent and, when invoke is called during composition, renders
 * MarketingEventScreen for that event.
 */
package si.brarovel.app.features.marketing

import androidx.compose.runtime.Composable

class MarketingEventRowContent(private val event: MarketingEvent) {
    @Composable
    fun invoke() {
        MarketingEventScreen(
            event = event
        )
    }
}
