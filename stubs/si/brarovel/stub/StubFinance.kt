// Stand-in for the backend's finance endpoints (api.md §1.11, §1.12), used by tests and the start;
// not part of the app.
package si.brarovel.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun StubServer.financeRoutes() {
    // GET /payouts[?userId|bookingId], PATCH /payouts/{id}/settle, GET /payouts/summary,
    // POST /payouts/recalculate, POST /payouts/clear, GET /reports/revenue, GET /stats/revenue,
    // admin invoices list/PDF (paths unknown).
    val payouts = table<JsonObject>("payouts")

    get("/payouts") {
        requireAdmin()
        fun JsonObject.idOf(key: String) = ((this[key] as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull
        payouts.values.filter { p ->
            (query["bookingId"] == null || p.idOf("booking") == query["bookingId"]) &&
                (query["userId"] == null || p.idOf("user") == query["userId"])
        }
    }
}
