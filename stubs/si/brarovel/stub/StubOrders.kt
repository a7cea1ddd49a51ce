// Stand-in for the backend's customer orders and form endpoints (api.md §1.2, §1.12, §1.15), used
// by tests and the start; not part of the app.
package si.brarovel.stub

internal fun StubServer.ordersRoutes() {
    // GET /inquiries/mine, GET /forms/mine, GET/PATCH /forms/fill/{token}, GET /invoices/moji (+
    // invoice PDF, path unknown). GET /forms/responses and its link sends are in StubBookings.kt.
}
