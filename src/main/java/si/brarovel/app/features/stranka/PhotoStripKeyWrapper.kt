/*
 * Adapts a per-photo key function into one taking a list index.
 */
package si.brarovel.app.features.stranka

class PhotoStripKeyWrapper(
	private val key: (String) -> Any,
	private val items: List<String>,
) : (Int) -> Any {
	override operator fun invoke(index: Int): Any = key(items[index])
}
