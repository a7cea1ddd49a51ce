// Stand-in for the backend's finance endpoints (api.md §1.11, §1.12), used by tests and the start;
// not part of the app.
package si.brarovel.stub

internal fun StubServer.financeRoutes() {
    // GET /payouts[?userId|bookingId], PATCH /payouts/{id}/settle, GET /payouts/summary,
    // POST /payouts/recalculate, POST /payouts/clear, GET /reports/revenue, GET /stats/revenue,
    // admin invoices list/PDF (paths unknown).
}
