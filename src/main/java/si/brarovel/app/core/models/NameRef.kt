/*
 * Holds one name string as a serializable value for kotlinx.serialization.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class NameRef(val name: String)
