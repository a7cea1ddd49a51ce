/*
 * Supplies the onDispose result for a DisposableEffect that added a lifecycle observer, so the
 * observer is detached when the effect leaves.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Ob odstranitvi iz kompozicije odjavi opazovalca življenjskega cikla.
fun DisposableEffectScope.OrdersListObserverDisposable(
    lifecycle: Lifecycle,
    observer: LifecycleEventObserver,
): DisposableEffectResult = onDispose {
    // This needs the same lifecycle the observer was added to.
    lifecycle.removeObserver(observer)
}
