package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/** Stranka z dogodki, povpraševanji in računi (`GET /clients/{id}`). */
@Serializable
data class ClientDetail(
    val id: String? = null,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val note: String? = null,
    @Serializable(with = ApiDateSerializer::class) val createdAt: Instant,
    val bookings: List<Booking> = emptyList(),
    val inquiries: List<Inquiry> = emptyList(),
    val users: List<ClientUser> = emptyList(),
) {
    /** Uporabniški račun, povezan s stranko. */
    @Serializable
    data class ClientUser(val id: String, val name: String? = null, val email: String? = null)
}
