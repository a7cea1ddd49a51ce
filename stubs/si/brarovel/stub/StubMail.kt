// Stand-in for the backend's mail endpoints (api.md §1.6), used by tests and the start; not part of
// the app.
package si.brarovel.stub

internal fun StubServer.mailRoutes() {
    // GET /mail/niti, GET /mail/predal, GET /mail/niti/{threadId},
    // POST /mail/niti/{threadId}/prebrano, POST /mail/niti/{threadId},
    // POST /mail/niti/{threadId}/odgovor, POST /mail/novo, POST /mail/sinhroniziraj.
}
