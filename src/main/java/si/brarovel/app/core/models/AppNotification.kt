/*
 * Models a notification decoded by kotlinx.serialization, with both timestamps parsed through
 * ApiDateSerializer.
 */
package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/**
 * An omitted data or readAt decodes as null, but createdAt has no default, so it must be present.
 */
@Serializable
data class AppNotification(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val data: Link? = null,
    @Serializable(with = ApiDateSerializer::class) val readAt: Instant? = null,
    @Serializable(with = ApiDateSerializer::class) val createdAt: Instant,
) {
    /**
     * An empty object decodes to a Link with both fields null.
     */
    @Serializable
    data class Link(
        val screen: String? = null,
        val id: String? = null,
    )
}
