/*
 * Composable wrapper that always opens MarketingEventScreen in review mode for the event held in
 * the shared reference when it composes.
 */
package si.brarovel.app.features.marketing

import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Ref

internal class MarketingEventHost(
    private val event: Ref.ObjectRef<MarketingEvent>
) {
    @Composable
    operator fun invoke() {
        MarketingEventScreen(event = event.element, review = true)
    }
}
