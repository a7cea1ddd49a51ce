package si.brarovel.app.features.klepet

// Content type of the item at index i, using the given content-type extractor.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from List.get before the extractor runs.
     */
    override fun invoke(i: Int): Any? = contentType(items.get(i))
}
