package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

/** Stranka na seznamu `GET /clients`. */
@Serializable
data class Client(
    val id: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    @Serializable(with = ApiDateSerializer::class) val createdAt: Instant,
    @SerialName("_count") val count: Count = Count(),
) {
    @Serializable
    data class Count(val bookings: Int = 0)
}
