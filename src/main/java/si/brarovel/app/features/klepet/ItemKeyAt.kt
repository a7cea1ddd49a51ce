package si.brarovel.app.features.klepet

/** Key of the item at index i, using the given key extractor. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items; List.get throws IndexOutOfBoundsException otherwise.
     */
    override fun invoke(i: Int): Any = key(items.get(i))
}
