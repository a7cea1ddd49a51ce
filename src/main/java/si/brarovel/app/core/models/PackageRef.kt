package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/** A package reference by id and name. */
@Serializable
data class PackageRef(val id: String, val name: String)
