package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/** Generic list result with an optional total count. */
@Serializable
data class Page<T>(val items: List<T>, val total: Int? = null)
