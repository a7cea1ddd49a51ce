// Stand-in for the backend's chat endpoints (api.md §1.5, §3, §4), used by tests and the start; not
// part of the app.
package si.brarovel.stub

internal fun StubServer.chatRoutes() {
    // GET/POST /chat/conversations, GET/PATCH /chat/conversations/{id},
    // GET/POST /chat/conversations/{id}/messages,
    // POST /chat/conversations/{id}/{read,members,leave,mute,upload-url},
    // POST /chat/uploads/{ticketId}/confirm, PATCH/DELETE /chat/messages/{id}, GET /chat/online,
    // GET /chat/people, GET /chat/ekipa/{clientId} (uploads: newUpload).
}
