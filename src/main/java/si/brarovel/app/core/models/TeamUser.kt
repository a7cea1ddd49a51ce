/*
 * Holds one team member's profile as a serializable value, where the nullable fields default to
 * null and may be left out of the input.
 */
package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/**
 * Instant has no built-in kotlinx serializer, so lastLoginAt is converted through
 * ApiDateSerializer.
 */
@Serializable
data class TeamUser(
    val id: String,
    val email: String,
    val name: String,
    val phone: String? = null,
    val role: UserRole,
    val avatarUrl: String? = null,
    val instagram: String? = null,
    val isActive: Boolean,
    @Serializable(with = ApiDateSerializer::class)
    val lastLoginAt: Instant? = null
)
