package si.brarovel.app.features.stranka

import kotlinx.serialization.builtins.ListSerializer
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.Invoice

// Računi prijavljene stranke; null ob napaki.
internal suspend fun fetchBills(): List<Invoice>? = runCatching {
    val body = Api.request("/invoices/moji", "GET", null).decodeToString()
    if (body.isBlank()) {
        // "{}" is an object, not a list, so decoding throws and a blank body also yields null.
        Api.json.decodeFromString(ListSerializer(Invoice.serializer()), "{}")
    } else {
        Api.json.decodeFromString(ListSerializer(Invoice.serializer()), body)
    }
}.getOrNull()
