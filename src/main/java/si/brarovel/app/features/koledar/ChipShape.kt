package si.brarovel.app.features.koledar

/**
 * How a calendar entry's chip is shaped within its day.
 */
data class ChipShape(
    val showsTitle: Boolean = true,
    val roundsLeading: Boolean = true,
    val roundsTrailing: Boolean = true,
    val joinsLeft: Boolean = false,
) {
    companion object {
        /**
         * Default chip: shows title, both ends rounded, not joined.
         */
        val single = ChipShape()
    }
}
