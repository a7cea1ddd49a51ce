/*
 * Holds one serializable vendor record: id, name, category and recommendation flag are required,
 * while contact, note and status fields are optional.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/**
 * Fields with a null default may be missing when decoding, but isRecommended has no default, so
 * input without it fails to decode.
 */
@Serializable
data class Vendor(
    val id: String,
    val name: String,
    val category: VendorCategory,
    val description: String? = null,
    val website: String? = null,
    val instagram: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val city: String? = null,
    val note: String? = null,
    val isRecommended: Boolean,
    val notServed: Boolean? = null,
    val isActive: Boolean? = null,
    val status: VendorStatus? = null,
)
