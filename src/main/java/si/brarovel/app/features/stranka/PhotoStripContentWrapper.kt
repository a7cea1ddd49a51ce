/*
 * Adapts a per-photo content-type function into one taking a list index.
 */
package si.brarovel.app.features.stranka

class PhotoStripContentWrapper(
	private val contentType: (String) -> Any?,
	private val items: List<String>,
) : (Int) -> Any? {
	override operator fun invoke(index: Int): Any? = contentType(items[index])
}
