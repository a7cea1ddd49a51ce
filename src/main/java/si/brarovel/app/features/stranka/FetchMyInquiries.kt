package si.brarovel.app.features.stranka

import kotlinx.serialization.builtins.ListSerializer
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.MyInquiry

// Poizvedbe prijavljene stranke; null ob napaki.
internal suspend fun fetchMyInquiries(): List<MyInquiry>? = runCatching {
    val body = Api.request("/inquiries/mine", "GET", null).decodeToString()
    if (body.isBlank()) {
        // An empty response is an empty list; only a failed request is reported as null.
        Api.json.decodeFromString(ListSerializer(MyInquiry.serializer()), "[]")
    } else {
        Api.json.decodeFromString(ListSerializer(MyInquiry.serializer()), body)
    }
}.getOrNull()
