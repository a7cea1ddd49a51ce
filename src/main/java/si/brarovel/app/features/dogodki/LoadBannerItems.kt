/*
 * Fetches pending reservations into the given Compose state.
 */
package si.brarovel.app.features.dogodki

import androidx.compose.runtime.MutableState

suspend fun loadBannerItems(state: MutableState<List<PendingReservation>>) {
    // A null load leaves the state unchanged.
    val items = PendingReservation.load() ?: return
    state.value = items
}
