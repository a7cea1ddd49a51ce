/*
 * Holds one reservation as a serializable record; fields with defaults may be missing when
 * decoding, and eventDate is converted by ApiDateSerializer.
 */
package si.brarovel.app.core.models

import java.time.Instant
import kotlinx.serialization.Serializable
import si.brarovel.app.core.api.ApiDateSerializer

@Serializable
data class Reservation(
    val paid: Boolean,
    val reference: String? = null,
    val name: String,
    val email: String,
    @Serializable(with = ApiDateSerializer::class)
    val eventDate: Instant? = null,
    val depositCents: Int? = null,
    val invoice: InvoiceRef? = null,
    val forms: List<FormLink> = emptyList(),
) {
    @Serializable
    data class InvoiceRef(
        val id: String,
        val number: String,
    )

    /**
     * Every entry needs both title and token when decoding, since neither has a default value.
     */
    @Serializable
    data class FormLink(
        val title: String,
        val token: String,
    )
}
