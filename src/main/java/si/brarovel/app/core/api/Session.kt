package si.brarovel.app.core.api

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.models.LoginResponse
import si.brarovel.app.core.models.SessionUser
import si.brarovel.app.core.models.UserRole
import si.brarovel.app.core.push.PushManager
import si.brarovel.app.core.storage.SecureStore

/**
 * Drží prijavljenega uporabnika. Žeton hranimo v SecureStore, profil pa
 * pridobimo iz `/auth/me`, da strežnik potrdi žeton.
 */
object Session {
    sealed interface State {
        data object Loading : State
        data object SignedOut : State
        data class SignedIn(val user: SessionUser) : State
        data class Unavailable(val message: String) : State
    }

    private const val TOKEN_KEY = "accessToken"

    var state: State by mutableStateOf<State>(State.Loading)
        private set

    /** Sporočilo zadnje napake prijave. */
    var errorMessage: String? by mutableStateOf<String?>(null)

    /** Vklopljen predogled za stranke; ob odjavi se ponastavi. */
    var customerPreview: Boolean by mutableStateOf(false)

    /**
     * Null in every state except SignedIn, so isAdmin and isTeam are false while loading, signed
     * out or unavailable.
     */
    val user: SessionUser?
        get() = (state as? State.SignedIn)?.user

    val isAdmin: Boolean get() = user?.role == UserRole.ADMIN

    /** Ali uporabnik spada v ekipo. */
    val isTeam: Boolean get() = user?.role?.isTeam == true

    val accessToken: String? get() = SecureStore.get(TOKEN_KEY)

    /**
     * Potrdi shranjeni žeton pri strežniku. Brez žetona – odjavljen;
     * zavrnjen žeton (401) – odjava.
     */
    suspend fun restore() {
        // Without a stored token we sign out with no network call, and the Api token is left
        // untouched.
        val token = SecureStore.get(TOKEN_KEY)
        if (token == null) {
            state = State.SignedOut
            return
        }

        // restore also runs after a deletion request, so a SignedIn state briefly becomes Loading
        // until the server answers.
        state = State.Loading
        Api.token = token

        state = try {
            val bytes = Api.request("/auth/me", "GET", null)
            val text = bytes.decodeToString()
            // Prazen odgovor beremo kot prazen JSON objekt.
            val response = Api.json.decodeFromString(SessionUser.serializer(), text.ifBlank { "{}" })
            State.SignedIn(response)
        } catch (e: ApiException.Unauthorized) {
            signOut()
            return
        } catch (e: Exception) {
            // Network or decode failures keep the stored token, so a later restore can succeed
            // without signing in again.
            State.Unavailable(e.userMessage)
        }
    }

    suspend fun signIn(email: String, password: String) {
        // Clears the previous error so a successful retry leaves no stale message.
        errorMessage = null
        try {
            val bytes = Api.request(
                "/auth/login",
                "POST",
                body("email" to email, "password" to password) ?: JsonObject(emptyMap()),
            )
            val text = bytes.decodeToString()
            val response = Api.json.decodeFromString(LoginResponse.serializer(), text.ifBlank { "{}" })
            adopt(response)
        } catch (e: ApiException.Unauthorized) {
            // Uses the server's message when it is non-empty, otherwise the default; a full stop
            // is appended in both cases.
            errorMessage = "${e.serverMessage?.takeIf { it.isNotEmpty() } ?: "Napačen e-naslov ali geslo"}."
        } catch (e: Exception) {
            errorMessage = e.userMessage
        }
    }

    /**
     * Samopostrežna registracija stranke. Napake strežnika se posredujejo
     * klicatelju.
     */
    suspend fun register(name: String, email: String, phone: String, password: String) {
        val bytes = Api.request(
            "/auth/register",
            "POST",
            body(
                "name" to name.trim(),
                "email" to email.trim(),
                // Prazen telefon pošljemo kot null.
                "phone" to phone.trim().ifEmpty { null },
                "password" to password,
            ) ?: JsonObject(emptyMap()),
        )
        val text = bytes.decodeToString()
        val response = Api.json.decodeFromString(LoginResponse.serializer(), text.ifBlank { "{}" })
        // Odgovor vsebuje žeton, s katerim se takoj prijavimo.
        adopt(response)
    }

    suspend fun adopt(response: LoginResponse) {
        errorMessage = null
        // The token is persisted before state becomes SignedIn, so any observer of SignedIn can
        // already read accessToken.
        SecureStore.set(TOKEN_KEY, response.accessToken)
        Api.token = response.accessToken
        state = State.SignedIn(response.user)

        // Žeton je zdaj shranjen — prijavi napravo za potisna obvestila,
        // če je dovoljenje že podeljeno.
        PushManager.registerIfAuthorized()
    }

    /**
     * Samopostrežni izbris računa. Napake strežnika se posredujejo
     * klicatelju.
     */
    suspend fun requestDeletion(password: String) {
        Api.send(
            "/auth/me",
            "DELETE",
            body("password" to password),
        )
        // Ponovno naloži stanje računa.
        restore()
    }

    suspend fun cancelDeletion() {
        val bytes = Api.request(
            "/auth/me/cancel-deletion",
            "POST",
            JsonObject(emptyMap()),
        )
        val text = bytes.decodeToString()
        val user = Api.json.decodeFromString(SessionUser.serializer(), text.ifBlank { "{}" })
        state = State.SignedIn(user)

        // Znova prijavi napravo za potisna obvestila.
        PushManager.registerIfAuthorized()
    }

    suspend fun signOut() {
        // Potisni žeton (če ga ima) ne sme preživeti odjave.
        PushManager.unregister()

        SecureStore.set(TOKEN_KEY, null)
        Api.token = null
        customerPreview = false
        state = State.SignedOut
    }

    /** Posodobi lasten profil: ime in (neobvezen) telefon. */
    suspend fun updateProfile(name: String, phone: String) {
        val bytes = Api.request(
            "/auth/me",
            "PATCH",
            body(
                "name" to name.trim(),
                "phone" to phone.trim().ifEmpty { null },
            ),
        )
        val text = bytes.decodeToString()
        val updated = Api.json.decodeFromString(SessionUser.serializer(), text.ifBlank { "{}" })
        state = State.SignedIn(updated)
    }

    suspend fun changePassword(current: String, newPassword: String) {
        Api.send(
            "/auth/change-password",
            "POST",
            body("currentPassword" to current, "newPassword" to newPassword),
        )
    }

    /** Zamenja uporabnika v stanju brez ponovne poizvedbe na strežnik. */
    fun replaceUser(user: SessionUser) {
        // Also switches a Loading, SignedOut or Unavailable state to SignedIn without any token
        // check.
        state = State.SignedIn(user)
    }
}
