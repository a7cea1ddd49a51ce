package si.brarovel.app.features.koledar

/**
 * Obseg dni, izbran z dolgim pritiskom in vlečenjem: [from] je dan pritiska, [to] dan pod prstom.
 * Vlečenje nazaj da [to] pred [from]; [start] in [end] sta zato urejena.
 */
data class DaySelection(val from: String, val to: String) {
    val start: String get() = minOf(from, to)
    val end: String get() = maxOf(from, to)

    operator fun contains(key: String): Boolean = key in start..end
}
