package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/** Latest released app version and whether an update is available. */
@Serializable
data class AppVersionReport(
    val latest: Release,
    val updateAvailable: Boolean,
    val url: String? = null,
) {
    @Serializable
    data class Release(
        val version: String,
        val build: Int,
    ) {
        /**
         * A build of zero or less shows only the version; build 7 gives "1.4 (7)".
         */
        val label: String get() = if (build > 0) "$version ($build)" else version
    }
}
