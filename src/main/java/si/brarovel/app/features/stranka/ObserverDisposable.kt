/*
 * Lets a DisposableEffect unregister a lifecycle observer on disposal.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Only removes the observer; adding it is up to the caller.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
