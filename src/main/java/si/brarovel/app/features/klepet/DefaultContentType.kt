package si.brarovel.app.features.klepet

// Default `{ null }` lambda of the list items call.
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
