package si.brarovel.app.features.marketing

/** Slovenian plural form of "file" for the given count. */
fun fileWord(count: Int): String = when {
    count == 1 -> "datoteka"
    // For example, 3 gives "datoteke". 0 and 5 or more give "datotek".
    count in 2..4 -> "datoteke"
    else -> "datotek"
}
