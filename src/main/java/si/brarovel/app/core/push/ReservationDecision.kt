/*
 * Maps raw decision strings from reservation links and push extras to enum values.
 */
package si.brarovel.app.core.push

enum class ReservationDecision(val raw: String) {
    APPROVE("potrdi"),
    REJECT("zavrni");

    companion object {
        /**
         * Exact match only; null, unknown or differently cased input returns null.
         */
        fun fromRaw(raw: String?): ReservationDecision? = entries.firstOrNull { it.raw == raw }
    }
}
