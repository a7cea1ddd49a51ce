package si.brarovel.app.features.ponudniki

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.models.Vendor

/**
 * Naloži imenik ponudnikov v stanje zaslona.
 */
private suspend fun VendorsScreenLoadEffect(
    vendors: MutableState<List<Vendor>?>,
    error: MutableState<String?>,
) {
    // Until vendors or error is set, the column shows a loading row.
    load(vendors, error)
}
