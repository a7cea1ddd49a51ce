/*
 * Serializable pairing of a name with a category; with no defaults, both fields must be present
 * when decoded.
 */
package si.brarovel.app.features.stranka

import kotlinx.serialization.Serializable

@Serializable
data class FormVendorRow(
    val name: String,
    val category: String,
)
