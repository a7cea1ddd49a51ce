// Stand-in for the backend's marketing endpoints (api.md §1.7, §4), used by tests and the start;
// not part of the app.
package si.brarovel.stub

internal fun StubServer.marketingRoutes() {
    // GET /marketing/dogodki, POST /bookings/{bookingId}/marketing/{upload-url,po-kosih},
    // POST /bookings/{bookingId}/marketing/{assetId}/{deli,dokoncaj,confirm},
    // GET /bookings/{bookingId}/marketing/{fileId}/prenos,
    // DELETE /bookings/{bookingId}/marketing/{fileId}.
}
