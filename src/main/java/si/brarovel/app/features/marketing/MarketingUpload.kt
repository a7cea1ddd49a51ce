/*
 * Holds upload constants and a size formatter that divides by powers of 1024 and shows a decimal
 * comma.
 */
package si.brarovel.app.features.marketing

import java.util.Locale

const val MARKETING_VRSTA_MONTAZA = "montaza"

/**
 * Formats a file size: "34,20 GB" / "512,0 MB" / "420 kB" - Slovenian decimal comma.
 */
fun marketingFileSize(bytes: Long): String {
    val b = bytes.toDouble()
    return when {
        // Locale.US fixes the separator as a dot before it is swapped, so 1610612736 bytes gives
        // "1.50", then "1,50 GB".
        b >= 1024.0 * 1024 * 1024 -> "%.2f GB".format(Locale.US, b / (1024.0 * 1024 * 1024)).replace(".", ",")
        b >= 1024.0 * 1024 -> "%.1f MB".format(Locale.US, b / (1024.0 * 1024)).replace(".", ",")
        else -> "${Math.round(b / 1024.0)} kB"
    }
}
