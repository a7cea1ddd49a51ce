/*
 * Serializable checkout link; a sessionId missing from input decodes as null.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class DepositCheckout(
    val url: String,
    val sessionId: String? = null,
)
