package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

/** Panoga ponudnika; na žici ime konstante ([raw]). */
@Serializable
enum class VendorCategory(val label: String) {
    LOKACIJA("Lokacija"),
    FOTOGRAF("Fotograf"),
    SNEMALEC("Snemalec"),
    CATERING("Catering"),
    SLASCICARNA("Torte in sladice"),
    CVETLICARNA("Cvetličarna"),
    DEKORACIJA("Dekoracija"),
    GLASBA("Glasba"),
    DRUGO("Drugo");

    val raw: String get() = name
}
