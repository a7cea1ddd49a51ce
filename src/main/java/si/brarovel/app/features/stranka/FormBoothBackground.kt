/*
 * Booth background record that resolves its stored image path into a usable URL.
 */
package si.brarovel.app.features.stranka

import kotlinx.serialization.Serializable
import si.brarovel.app.core.Brand

@Serializable
data class FormBoothBackground(
    val id: String,
    val name: String,
    val imageUrl: String
) {
    val imageURL: String?
        get() = when {
            // Empty yields null; "://" marks an absolute URL kept as is; otherwise "/img/a.png"
            // becomes Brand.webURL + "/img/a.png".
            imageUrl.isEmpty() -> null
            imageUrl.contains("://") -> imageUrl
            else -> Brand.webURL + "/" + imageUrl.trimStart('/')
        }
}
