/*
 * Serializable login result that pairs an access token with the session's user.
 */
package si.brarovel.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val accessToken: String,
    val user: SessionUser,
)
