package si.brarovel.app.features.dogodki

import java.time.Instant

import kotlinx.serialization.Serializable

import si.brarovel.app.core.api.ApiDateSerializer

/**
 * Stanje pošiljanja za enega prejemnika: `to` je prejemnik, `at` čas, `status` stanje
 * pošiljanja, `error` neobvezen razlog neuspeha.
 */
@Serializable
internal data class LinkSend(
    val to: String,
    @Serializable(with = ApiDateSerializer::class) val at: Instant,
    val status: String,
    val error: String? = null,
    val by: String? = null,
) {
    /**
     * Any of these three statuses counts as a failure; every other status, unknown ones included,
     * does not.
     */
    val failed: Boolean get() = status in setOf("ZAVRNJENO", "NEUSPELO", "OPUSCENO")

    /**
     * Pripona k vrstici prejemnika: ob neuspehu z razlogom v oklepaju, med čakanjem ali
     * pošiljanjem oznaka pošiljanja, sicer prazna.
     */
    val stateNote: String get() = when {
        // The reason in parentheses is added only when error is non-null.
        failed -> " \u2014 ni od\u0161lo" + (error?.let { " ($it)" } ?: "")
        // Waiting and in-progress share one note; any other non-failed status gives an empty
        // suffix.
        status == "CAKA" || status == "V_TEKU" -> " — v pošiljanju"
        else -> ""
    }
}
