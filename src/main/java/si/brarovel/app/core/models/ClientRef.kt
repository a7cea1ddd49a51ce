/*
 * Serializable client reference in which only name is required, while id, email and phone default
 * to null.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class ClientRef(
    val id: String? = null,
    val name: String,
    val email: String? = null,
    val phone: String? = null
)
