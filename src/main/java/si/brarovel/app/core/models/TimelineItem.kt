package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/** Točka časovnice dogodka (npr. "18:00 – prvi ples"). */
@Serializable
data class TimelineItem(
    val time: String? = null,
    val title: String? = null,
    val note: String? = null,
)
