package si.brarovel.app.features.finance

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.PayoutSummary

/// Fetches `GET /payouts/summary`. A blank response body is decoded as
/// an empty JSON object.
suspend fun fetchPayoutSummary(): PayoutSummary {
    val bytes: ByteArray = Api.request("/payouts/summary", "GET", null)
    // Malformed UTF-8 becomes replacement characters here rather than throwing.
    val text = bytes.decodeToString()
    // Any field of PayoutSummary without a default makes decoding "{}" throw instead of returning.
    if (text.isBlank()) {
        return Api.json.decodeFromString(PayoutSummary.serializer(), "{}")
    }
    return Api.json.decodeFromString(PayoutSummary.serializer(), text)
}
