package si.brarovel.app.core.ui

/** Oblikovanje telefonskih številk v slovenski obliki in zagotavljanje povezave za klic. */
object Phone {
    // Veljavne predpone slovenskih mobilnih operaterjev (lokalna oblika po 0).
    private val mobilePrefixes = setOf("30", "31", "40", "41", "49", "51", "64", "65", "66", "68", "69", "70", "71")

    /** Oblikuje v 0XX XXX XXX (mobilna) ali 0X XXX XX XX (fiksna), druge vnose pusti nespremenjene. */
    fun format(raw: String): String {
        val trimmed = raw.trim()
        val digits = trimmed.filter { it.isDigit() }
        val intl = trimmed.startsWith("+") || trimmed.startsWith("00")

        val local = when {
            intl -> {
                val prefix = if (trimmed.startsWith("00")) "00386" else "386"
                // Only Slovenian +386 or 00386 numbers are reformatted. Other country codes are
                // returned as typed.
                if (!digits.startsWith(prefix)) return trimmed
                digits.drop(prefix.length)
            }
            digits.startsWith("0") -> digits.drop(1)
            else -> return trimmed
        }
        // A national number has 8 digits after the leading 0. Any other length is left unchanged.
        if (local.length != 8) return trimmed

        // "041123456" becomes "041 123 456". "+38614561234" becomes "+386 1 456 12 34".
        val formatted = if (local.substring(0, 2) in mobilePrefixes) {
            "${local.substring(0, 2)} ${local.substring(2, 5)} ${local.substring(5)}"
        } else {
            "${local[0]} ${local.substring(1, 4)} ${local.substring(4, 6)} ${local.substring(6)}"
        }
        return if (intl) "+386 $formatted" else "0$formatted"
    }

    /** tel: povezava samo s števkami in znakom +. */
    fun uri(raw: String): String {
        val keep = raw.filter { it.isDigit() || it == '+' }
        return "tel:$keep"
    }
}
