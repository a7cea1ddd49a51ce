/*
 * Carries a form's data through kotlinx.serialization, with its fields, an optional package link,
 * a response count and an update time handled by ApiDateSerializer; id, slug, title and isActive
 * have no defaults.
 */
package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/** A form. */
@Serializable
data class CustomForm(
    val id: String,
    val slug: String,
    val title: String,
    val description: String? = null,
    val fields: List<FormField> = emptyList(),
    val isActive: Boolean,
    val packageId: String? = null,
    val `package`: PackageRef? = null,
    @SerialName("_count") val count: Counts? = null,
    @Serializable(ApiDateSerializer::class) val updatedAt: Instant? = null,
) {
    /**
     * Read from the _count key; it holds only a responses number, and if _count is absent, count
     * stays null.
     */
    @Serializable
    data class Counts(val responses: Int)
}
