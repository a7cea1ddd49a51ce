/*
 * Fetches the revenue report with a GET and decodes it, treating a blank body as an empty JSON
 * object.
 */
package si.brarovel.app.features.finance

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.Revenue

internal suspend fun revenueCall(): Revenue {
    val bytes = Api.request("/reports/revenue", "GET", null)
    return bytes.decodeToString()
        .ifBlank { "{}" }
        .let { Api.json.decodeFromString(Revenue.serializer(), it) }
}
