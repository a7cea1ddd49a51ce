/*
 * A content-type function that returns null for every item it receives.
 */
package si.brarovel.app.features.stranka

object PhotoStripNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
