// Stand-in for the backend's booking endpoints (api.md §1.2, §1.3, §1.4), used by tests and the
// start; not part of the app.
package si.brarovel.stub

internal fun StubServer.bookingsRoutes() {
    // GET /bookings (customer: own; team: ?from&to), GET/PATCH/DELETE /bookings/{id},
    // PATCH /bookings/{id}/archive, GET /inquiries/nove, POST /inquiries/{id}/potrdi,
    // POST /inquiries/{id}/zavrni, POST /cancellations/{id}/{action}, POST /payouts,
    // DELETE /payouts/{id}, GET /clients/{id} (GET /payouts is in finance, GET /users in team).
}
