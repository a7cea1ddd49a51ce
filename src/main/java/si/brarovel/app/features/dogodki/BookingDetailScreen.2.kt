package si.brarovel.app.features.dogodki

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.models.FormResponse

/** Form responses linked to the booking; team members search all responses, others only their own. */
private suspend fun loadForms(bookingId: String): List<FormResponse> {
    // Without a signed-in user or role, nothing is requested.
    val user = Session.user ?: return emptyList()
    val team = (user.role ?: return emptyList()).isTeam
    val path = if (team) "/forms/responses" else "/forms/mine"
    val all = Api.json.decodeFromString<List<FormResponse>>(
        Api.request(path, "GET", null).decodeToString().ifBlank { "{}" },
    )
    // The whole list is fetched and filtered here; responses without a booking never match.
    return all.filter { it.booking?.id == bookingId }
}
