// Stand-in for the backend's notification endpoints (api.md §1.16, §1.18, §1.19), used by tests and
// the start; not part of the app.
package si.brarovel.stub

internal fun StubServer.notificationsRoutes() {
    // GET /notifications, POST /notifications/read-all, POST /notifications/{id}/read,
    // POST /notifications/devices, DELETE /notifications/devices/{token}, app-version report (path
    // unknown; web file /android/brarovel.apk).
}
