/*
 * Given as a Compose DisposableEffect result, it holds the lifecycle and observer so that leaving
 * composition undoes the registration.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Odjava opazovalca življenjskega cikla. */
class FormFillDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
