package si.brarovel.app.features.dogodki

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.ApiDateSerializer
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.push.PushManager

/**
 * Rezervacija / povpraševanje, ki še ni potrjena (seznam "nove").
 *
 * `approvers` so sodelavci, `mine` pa pove, ali je na vrsti tvoj odgovor:
 * `"CAKA"` = čaka se na tvoj odgovor.
 */
@Serializable
data class PendingReservation(
    val id: String,
    val name: String,
    val eventType: EventType,
    @Serializable(with = ApiDateSerializer::class)
    val eventDate: Instant? = null,
    val reference: String? = null,
    @Serializable(with = ApiDateSerializer::class)
    val approvalDueAt: Instant? = null,
    val booking: BookingRef? = null,
    val approvers: List<Approver>? = null,
    /** `"CAKA"` pomeni, da se čaka nate — glej [waitsForMe]. */
    val mine: String? = null,
) {
    /** Stvar čaka na tvoj odgovor; odloča samo vrednost, ki jo da strežnik. */
    val waitsForMe: Boolean get() = mine == "CAKA"

    @Serializable
    data class BookingRef(val id: String)

    @Serializable
    data class Approver(
        val id: String,
        val name: String,
        @Serializable(with = ApiDateSerializer::class)
        val approvedAt: Instant? = null,
    )

    companion object {
        /** Tiho: ob napaki vrne `null`, da dashboard ne pade zaradi tega widgeta. */
        suspend fun load(): List<PendingReservation>? = try {
            // A blank body is an empty list; any request or decoding failure ends as null.
            val list: List<PendingReservation> = Api.json.decodeFromString(
                ListSerializer(serializer()),
                Api.request("/inquiries/nove", "GET", null).decodeToString().ifBlank { "[]" }
            )
            // Push obvestila uskladi z rezervacijami, ki čakajo nate; napaka tu ne vpliva na rezultat.
            runCatching {
                // Only ids of entries waiting for you are passed, as a set, so duplicate ids count
                // once.
                PushManager.reconcileReservations(
                    list.filter { it.waitsForMe }.map { it.id }.toSet()
                )
            }
            list
        } catch (_: Throwable) {
            // When loading fails, reconcileReservations is never called, so push state stays as it
            // was.
            null
        }
    }
}
