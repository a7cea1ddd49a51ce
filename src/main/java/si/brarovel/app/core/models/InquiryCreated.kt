/*
 * Serializable result pairing a newly created inquiry's id with its status.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class InquiryCreated(
    val id: String,
    val status: InquiryStatus,
)
