// Stand-in for the backend's calendar endpoints (api.md §1.3), used by tests and the start; not
// part of the app.
package si.brarovel.stub

internal fun StubServer.calendarRoutes() {
    // GET/POST /calendar-entries, PATCH/DELETE /calendar-entries/{id},
    // GET/POST /availability/blocked, DELETE /availability/blocked?date.
}
