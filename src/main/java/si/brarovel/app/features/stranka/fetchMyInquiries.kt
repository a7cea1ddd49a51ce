package si.brarovel.app.features.stranka

import kotlinx.serialization.builtins.ListSerializer
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.MyInquiry

// Poizvedbe prijavljene stranke; null ob napaki.
internal suspend fun fetchMyInquiries(): List<MyInquiry>? = runCatching {
    val body = Api.request("/inquiries/mine", "GET", null).decodeToString()
    if (body.isBlank()) {
        // Decoding "{}" as a list throws, so an empty response is reported as null, the same as a
        // failed request.
        Api.json.decodeFromString(ListSerializer(MyInquiry.serializer()), "{}")
    } else {
        Api.json.decodeFromString(ListSerializer(MyInquiry.serializer()), body)
    }
}.getOrNull()
