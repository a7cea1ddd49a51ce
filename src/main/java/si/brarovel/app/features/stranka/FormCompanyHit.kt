/*
 * Private serializable record with a tax number, a name and an optional, null-defaulted address.
 */
package si.brarovel.app.features.stranka

import kotlinx.serialization.Serializable

@Serializable
private data class FormCompanyHit(
    val taxNumber: String,
    val name: String,
    val address: String? = null
)
