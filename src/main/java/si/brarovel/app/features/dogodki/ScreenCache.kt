package si.brarovel.app.features.dogodki

import si.brarovel.app.core.api.Session

/**
 * Kratkoročni predpomnilnik za zaslone. Vezan je na prijavljenega uporabnika:
 * ob menjavi uporabnika se vse vrednosti pobrišejo.
 */
object ScreenCache {
    private var owner: String? = null
    private val values = mutableMapOf<String, Any?>()

    /**
     * A null id after logout also counts as a new owner, so logging out clears the cache too.
     */
    private fun check() {
        val me = Session.user?.id
        if (me != owner) {
            values.clear()
            owner = me
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? {
        check()
        // The cast is unchecked, so a wrong T fails at the caller. A missing key and a stored null
        // both return null.
        return values[key] as T?
    }

    fun set(key: String, value: Any?) {
        check()
        values[key] = value
    }
}
