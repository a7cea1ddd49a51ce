package si.brarovel.app.core.api

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Reads ISO-8601 instants ("2026-05-17T10:00:00.000Z", also with an offset) and plain days
 * ("2026-05-17", as midnight UTC); writes ISO instants in UTC.
 */
object ApiDateSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("si.brarovel.app.core.api.ApiDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) {
        encoder.encodeString(DateTimeFormatter.ISO_INSTANT.format(value))
    }

    override fun deserialize(decoder: Decoder): Instant = parse(decoder.decodeString())

    fun parse(text: String): Instant {
        val s = text.trim()
        if (s.length == 10) return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant()
        return try {
            Instant.parse(s)
        } catch (e: Exception) {
            OffsetDateTime.parse(s).toInstant()
        }
    }
}
