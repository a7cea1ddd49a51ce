package si.brarovel.app.features.stranka

import kotlinx.serialization.builtins.ListSerializer
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.Invoice

// Računi prijavljene stranke; null ob napaki.
internal suspend fun fetchBills(): List<Invoice>? = runCatching {
    val body = Api.request("/invoices/moji", "GET", null).decodeToString()
    if (body.isBlank()) {
        // A blank body is an empty list; only a failed request yields null.
        Api.json.decodeFromString(ListSerializer(Invoice.serializer()), "[]")
    } else {
        Api.json.decodeFromString(ListSerializer(Invoice.serializer()), body)
    }
}.getOrNull()
