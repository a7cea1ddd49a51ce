/*
 * Mail folders, each pairing a display title with the query string selecting it.
 */
package si.brarovel.app.features.posta

/** Mape pošte. */
enum class Folder(val title: String, val query: String) {
    PREJETO("Prejeto", "mapa=prejeto"),
    POSLANO("Poslano", "mapa=poslano"),
    VSE("Vsi", "mapa=vse"),
    NEPREBRANI("Neprebrani", "mapa=prejeto&neprebrane=1"),
}
