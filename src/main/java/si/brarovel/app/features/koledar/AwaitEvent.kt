/*
 * Suspends until the next pointer event in this scope and returns it unchanged.
 */
package si.brarovel.app.features.koledar

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

suspend fun AwaitPointerEventScope.awaitEvent(): PointerEvent {
    return awaitPointerEvent()
}
