/*
 * Serializable record of one uploaded or attached file: its id, name and url.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class FormFile(
    val id: String,
    val name: String,
    val url: String,
)
