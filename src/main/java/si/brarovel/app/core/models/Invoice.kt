/*
 * Serializable invoice record whose four timestamp fields all pass through ApiDateSerializer, so
 * their wire format is decided there.
 */
package si.brarovel.app.core.models

import java.time.Instant

import kotlinx.serialization.Serializable

import si.brarovel.app.core.api.ApiDateSerializer

/**
 * paidAt and sentAt default to null, so decoded input may omit them; totalCents holds the amount
 * as a whole number of cents.
 */
@Serializable
data class Invoice(
    val id: String,
    val number: String,
    val kind: InvoiceKind,
    val status: InvoiceStatus,
    @Serializable(with = ApiDateSerializer::class) val issuedAt: Instant,
    @Serializable(with = ApiDateSerializer::class) val dueAt: Instant,
    @Serializable(with = ApiDateSerializer::class) val paidAt: Instant? = null,
    @Serializable(with = ApiDateSerializer::class) val sentAt: Instant? = null,
    val buyerName: String,
    val totalCents: Int
)
