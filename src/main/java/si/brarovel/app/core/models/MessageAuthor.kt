/*
 * Serializable author details held by each Message, including the author's UserRole.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class MessageAuthor(
    val id: String,
    val name: String,
    val role: UserRole,
)
