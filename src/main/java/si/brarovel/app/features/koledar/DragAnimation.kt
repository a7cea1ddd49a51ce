/*
 * Animates the drag offset from its current value back to zero with a 200 ms tween, writing every
 * frame into dragX, and suspends until it finishes.
 */
package si.brarovel.app.features.koledar

import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

internal suspend fun animateDrag(dragX: MutableFloatState) {
    val startValue = dragX.floatValue
    val targetValue = 0f
    val duration = 200
    val spec = tween<Float>(durationMillis = duration)
    androidx.compose.animation.core.animate(
        initialValue   = startValue,
        targetValue    = targetValue,
        animationSpec  = spec
    ) { value, _ ->
        dragX.floatValue = value
    }
}
