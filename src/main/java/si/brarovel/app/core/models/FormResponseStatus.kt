/*
 * Two serializable response states, each carrying a display label.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable
import si.brarovel.app.core.ui.BadgeTone

@Serializable
enum class FormResponseStatus(val label: String) {
    OSNUTEK("Osnutek"),
    ODDANO("Oddano");

    /**
     * The when covers every constant, so a new constant will not compile until it gets a tone.
     */
    val tone: BadgeTone
        get() = when (this) {
            OSNUTEK -> BadgeTone.Gray
            ODDANO -> BadgeTone.Green
        }
}
