/*
 * Serializable event types, each pairing a display label with a raw code, plus lookup from that
 * code.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
enum class EventType(val label: String, val raw: String) {
    POROKA("Poroka", "POROKA"),
    POSLOVNA_ZABAVA("Poslovna zabava", "POSLOVNA_ZABAVA"),
    ROJSTNI_DAN("Rojstni dan", "ROJSTNI_DAN"),
    OBLETNICA("Obletnica", "OBLETNICA"),
    MATURANTSKI("Maturantski ples", "MATURANTSKI"),
    DRUGO("Drugo", "DRUGO");

    companion object {
        /**
         * Exact, case-sensitive match on raw, so null, unknown or "poroka" input returns null.
         */
        fun fromRaw(raw: String?): EventType? = entries.firstOrNull { it.raw == raw }
    }
}
