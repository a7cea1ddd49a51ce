package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from the serialized payload; others are required.
 */
@Serializable
data class PublicSettings(
    val businessName: String,
    val email: String,
    val phone: String? = null,
    val bookingsEnabled: Boolean? = null,
) {
    // Bookings count as open unless explicitly disabled
    val bookingsOpen: Boolean
        get() = bookingsEnabled ?: true
}
