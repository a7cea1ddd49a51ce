package si.brarovel.app.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.Locale

/** Paleta barv za koledarske dogodke. */
@Serializable
enum class CalendarColor(
    /** Slovensko ime, ki ga vidi uporabnik. Serializacija gre prek @SerialName spodaj. */
    val label: String,
) {
    /**
     * Each key is the lowercased constant name and matches its SerialName, so renaming a constant
     * changes the key.
     */
    @SerialName("accent") ACCENT("Vijolična"),
    @SerialName("modra") MODRA("Modra"),
    @SerialName("zelena") ZELENA("Zelena"),
    @SerialName("jantar") JANTAR("Jantarjeva"),
    @SerialName("rdeca") RDECA("Rdeča"),
    @SerialName("siva") SIVA("Siva");

    /** Ključ barve: ime z malimi črkami. */
    val key: String get() = name.lowercase(Locale.ROOT)

    /**
     * Matching is case-sensitive: "Modra" or null also give ACCENT.
     */
    companion object {
        /** Barva za dani ključ; neznan ključ vrne ACCENT. */
        fun fromKey(key: String?): CalendarColor = entries.firstOrNull { it.key == key } ?: ACCENT
    }
}
