package si.brarovel.app.core.push

import android.net.Uri

/**
 * Globoke povezave za rezervacije:
 *   brarovel://rezervacija?id=<id>&odlocitev=(potrdi|zavrni)?
 */
object ReservationLink {
    const val scheme = "brarovel"

    fun uri(inquiryId: String, decision: ReservationDecision?): Uri =
        Uri.Builder()
            .scheme(scheme)
            .authority("rezervacija")
            .appendQueryParameter("id", inquiryId)
            .apply { decision?.let { appendQueryParameter("odlocitev", it.raw) } }
            .build()

    /** Razčleni globoko povezavo; vrne par (inquiryId, decision-or-null) ali null, če povezava ni naša. */
    fun parse(uri: Uri): Pair<String, ReservationDecision?>? {
        if (uri.scheme != scheme || uri.host != "rezervacija") return null
        val id = uri.getQueryParameter("id")?.takeIf { it.isNotEmpty() } ?: return null
        val decision = ReservationDecision.fromRaw(uri.getQueryParameter("odlocitev"))
        return id to decision
    }
}
