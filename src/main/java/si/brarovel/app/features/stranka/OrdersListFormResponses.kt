/*
 * Fetches form responses with a GET to /forms/mine and decodes them as a JSON list; any thrown
 * exception yields null.
 */
package si.brarovel.app.features.stranka

import kotlinx.serialization.decodeFromString
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.FormResponse

/** Strankini oddani obrazci; ob napaki null. */
suspend fun loadFormResponses(): List<FormResponse>? = runCatching {
    Api.request("/forms/mine", "GET", null).decodeToString().let {
        // A blank body decodes to an empty list, so null signals only a failure.
        if (it.isBlank()) Api.json.decodeFromString<List<FormResponse>>("[]")
        else Api.json.decodeFromString<List<FormResponse>>(it)
    }
}.getOrNull()
