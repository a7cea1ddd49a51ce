/*
 * Serializable company record in which name is required, while VAT ID and address default to null.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class CompanyLookup(
    val vatId: String? = null,
    val name: String,
    val address: String? = null
)
