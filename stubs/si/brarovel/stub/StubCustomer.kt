// Stand-in for the backend's customer-side endpoints (api.md §1.9, §1.15, §1.20), used by tests and
// the start; not part of the app.
package si.brarovel.stub

internal fun StubServer.customerRoutes() {
    // GET /availability/calendar, GET /packages, GET /packages/{id}/ponudba.pdf,
    // GET /offer-templates/{key}/pdf, web /ponudba/{id} and /ponudbe/{key}.pdf,
    // GET /settings/public, GET /companies/{vatId}, POST /inquiries, POST /payments/deposit,
    // GET /payments/reservation/{sessionId}, POST /payments/reservation/{sessionId}/account (use
    // registerCustomer).
}
