/*
 * Serializable pair of a download URL and its file name.
 */
package si.brarovel.app.features.marketing

import kotlinx.serialization.Serializable

@Serializable
internal data class MarketingDownloadLink(val url: String, val fileName: String)
