/*
 * Serializable photobooth background record whose computed imageURL turns the stored image path
 * into a full address.
 */
package si.brarovel.app.core.models

import si.brarovel.app.core.api.Api
import kotlinx.serialization.Serializable

@Serializable
data class PhotoboothBackground(
    val id: String,
    val name: String,
    val imageUrl: String,
    val isActive: Boolean,
    val sortOrder: Int,
) {
    /**
     * Empty gives null, "http…" passes through, and "/bg/a.png" becomes Api.webUrl + "/bg/a.png",
     * with leading slashes trimmed so none double.
     */
    val imageURL: String?
        get() = if (imageUrl.isEmpty()) null else if (imageUrl.startsWith("http")) imageUrl else "${Api.webUrl}/${imageUrl.trimStart('/')}"
}
