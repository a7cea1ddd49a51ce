// Stand-in for the backend's team endpoints (api.md §1.4, §1.8, §1.9, §1.10, §1.13, §1.14, §1.17),
// used by tests and the start; not part of the app.
package si.brarovel.stub

internal fun StubServer.teamRoutes() {
    // GET /inquiries, GET/PATCH /inquiries/{id}, overview (path unknown), GET /clients, GET /users,
    // PATCH /users/{id}/active, GET /vendors/all, GET/POST /vendors, GET /packages/all,
    // GET /photobooth/backgrounds/all, GET /photobooth/backgrounds.
}
