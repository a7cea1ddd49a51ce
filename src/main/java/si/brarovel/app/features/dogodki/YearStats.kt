/*
 * Groups four integer counts for a year into one immutable value compared by content.
 */
package si.brarovel.app.features.dogodki

data class YearStats(val done: Int, val ahead: Int, val earned: Int, val total: Int)
