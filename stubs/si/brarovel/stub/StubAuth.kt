// Stand-in for the backend's auth endpoints, used by tests and the start; not part of
// the app.
package si.brarovel.stub

import java.time.Duration
import kotlinx.serialization.json.JsonObject

/** Days between a deletion request and the account's removal. */
const val DELETION_GRACE_DAYS = 30L

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** The account as the app's `SessionUser` reads it. */
fun StubUser.sessionJson(): JsonObject = obj(
    "id" to id,
    "email" to email,
    "name" to name,
    "role" to role,
    "clientId" to clientId,
    "phone" to phone,
    "sections" to sections,
    "deletionRequestedAt" to deletionRequestedAt,
    "deleteAfter" to deleteAfter,
)

/** A new token for [user], as the app's `LoginResponse`. */
fun StubServer.loginResponse(user: StubUser): JsonObject =
    obj("accessToken" to issueToken(user.id), "user" to user.sessionJson())

/**
 * Creates a CUSTOMER account (also for other areas, e.g. an account made after a paid reservation),
 * linked to the client with the same e-mail, or to a new client. 400 on bad input, 409 when the
 * e-mail is taken.
 */
fun StubServer.registerCustomer(name: String, email: String, phone: String?, password: String): StubUser {
    val mail = email.trim().lowercase()
    val tel = phone?.trim()?.ifEmpty { null }
    if (name.isBlank()) badRequest("Vnesite ime in priimek")
    if (!EMAIL.matches(mail)) badRequest("Vnesite veljaven e-naslov")
    if (password.length < 8) badRequest("Geslo mora imeti vsaj 8 znakov")
    if (userByEmail(mail) != null) conflict("Račun s tem e-naslovom že obstaja")
    val now = now()
    val client = clients.values.firstOrNull { it.email?.lowercase() == mail }
        ?: StubClient(newId("c"), name.trim(), mail, tel, createdAt = now).also { clients[it.id] = it }
    val user = StubUser(
        newId("u"), mail, password, name.trim(), StubUser.Role.CUSTOMER,
        phone = tel, clientId = client.id, createdAt = now,
    )
    users[user.id] = user
    return user
}

internal fun StubServer.authRoutes() {
    post("/auth/login") {
        val user = userByEmail(stringOrNull("email").orEmpty())
        if (user == null || user.password != stringOrNull("password")) unauthorized("Napačen e-naslov ali geslo")
        if (!user.isActive) unauthorized("Račun je onemogočen")
        user.lastLoginAt = server.now()
        loginResponse(user)
    }

    post("/auth/register") {
        val user = registerCustomer(string("name"), string("email"), stringOrNull("phone"), string("password"))
        user.lastLoginAt = server.now()
        status = 201
        loginResponse(user)
    }

    get("/auth/me") { user.sessionJson() }

    patch("/auth/me") {
        val me = user
        if (has("name")) me.name = stringOrNull("name")?.trim()?.ifEmpty { null } ?: badRequest("Vnesite ime")
        if (has("phone")) me.phone = stringOrNull("phone")?.trim()?.ifEmpty { null }
        me.sessionJson()
    }

    // Deletion request: the session ends (every token of the account is revoked), but the account
    // can still sign in and cancel until deleteAfter; then it is removed.
    delete("/auth/me") {
        val me = user
        val password = stringOrNull("password")?.ifEmpty { null } ?: badRequest("Vnesite geslo")
        if (password != me.password) badRequest("Napačno geslo")
        if (me.deletionRequestedAt == null) {
            me.deletionRequestedAt = server.now()
            me.deleteAfter = server.now().plus(Duration.ofDays(DELETION_GRACE_DAYS))
        }
        revokeTokens(me.id)
        Unit
    }

    post("/auth/me/cancel-deletion") {
        val me = user
        me.deletionRequestedAt = null
        me.deleteAfter = null
        me.sessionJson()
    }

    post("/auth/change-password") {
        val me = user
        if (string("currentPassword") != me.password) badRequest("Trenutno geslo ni pravilno")
        val next = string("newPassword")
        if (next.length < 8) badRequest("Novo geslo mora imeti vsaj 8 znakov")
        me.password = next
        Unit
    }
}
