package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer
import si.brarovel.app.features.navigation.AppModule

@Serializable
data class SessionUser(
    val id: String,
    val email: String,
    val name: String,
    val role: UserRole,
    val clientId: String? = null,
    val phone: String? = null,
    val sections: List<String>? = null,
    // Set while a deletion request for the account is pending.
    @Serializable(with = ApiDateSerializer::class) val deletionRequestedAt: Instant? = null,
    @Serializable(with = ApiDateSerializer::class) val deleteAfter: Instant? = null,
) {
    /** Sections the signed-in account may access. Admins always get every section;
     *  others get their stored assignment, or the role default when none is stored. */
    val allowedSections: List<String>
        get() = when {
            // Checked first so a stored list never narrows an admin. For other roles, only a null
            // list falls back to the role default. An empty stored list stays empty and grants
            // nothing.
            role == UserRole.ADMIN -> AppModule.allSectionKeys
            else -> sections ?: AppModule.defaultSectionKeys(role)
        }

    fun canSee(section: String): Boolean = allowedSections.contains(section)
    /**
     * False only for a non-admin whose stored section list is empty, or whose role default is
     * empty.
     */
    val hasAnySection: Boolean get() = allowedSections.isNotEmpty()

    /** True when the account has a pending deletion request. */
    val isAwaitingDeletion: Boolean get() = deletionRequestedAt != null
}
