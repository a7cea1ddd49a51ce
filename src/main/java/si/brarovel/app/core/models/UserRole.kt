package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
enum class UserRole(val label: String) {
    ADMIN("Administrator"),
    STAFF("Član ekipe"),
    CUSTOMER("Stranka");

    /** Administrator ali član ekipe. */
    val isTeam: Boolean get() = this != CUSTOMER
}
