/*
 * Models one mail thread's id, optional subject and messages; absent fields default to null and an
 * empty list when decoded.
 */
package si.brarovel.app.features.posta

import kotlinx.serialization.Serializable

@Serializable
data class MailThreadDetail(
    val id: String,
    val subject: String? = null,
    val messages: List<MailMessage> = emptyList(),
)
