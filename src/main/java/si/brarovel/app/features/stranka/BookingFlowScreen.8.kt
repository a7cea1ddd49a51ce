package si.brarovel.app.features.stranka

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.LoginResponse
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/**
 * Card that sets a password for the account tied to this reservation session and signs the user in
 * with the response.
 */
@Composable
private fun BookingCreateAccountCard(sessionId: String, username: String) {
    val scope = rememberCoroutineScope()
    // The password survives recreation via rememberSaveable; busy and error reset to their
    // defaults.
    var password by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.brarovelCard(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Eyebrow("Spremljajte rezervacijo")
        Text(
            "Nastavite geslo in v aplikaciji boste videli stanje rezervacije, vprašalnike in račune. " +
                "Uporabniško ime je $username.",
            color = AppTheme.mist,
            style = T.subheadline,
        )
        LabeledField(
            "Geslo",
            "Vsaj 8 znakov.",
        ) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        error?.let { ErrorNote(it) }
        // Enabled only when idle and the password has at least 8 characters, which blocks double
        // submits.
        PrimaryButton(
            title = if (busy) "Ustvarjam…" else "Ustvari račun",
            onClick = {
                scope.launch {
                    busy = true
                    error = null
                    try {
                        // If body() yields null, an empty JSON object is posted instead.
                        val bytes = Api.request(
                            "/payments/reservation/$sessionId/account",
                            "POST",
                            body("password" to password) ?: JsonObject(emptyMap()),
                        )
                        // An empty response body is decoded as an empty JSON object.
                        val text = bytes.decodeToString()
                        val response: LoginResponse = if (text.isBlank()) {
                            // This succeeds only if every LoginResponse field has a default;
                            // otherwise the exception surfaces as the error note.
                            Api.json.decodeFromString(LoginResponse.serializer(), "{}")
                        } else {
                            Api.json.decodeFromString(LoginResponse.serializer(), text)
                        }
                        // Reached only after a successful decode, so a failed request leaves the
                        // session untouched.
                        Session.adopt(response)
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation ends the coroutine instead of showing as an
                        // error.
                        throw e
                    } catch (e: Exception) {
                        error = e.userMessage
                    } finally {
                        // Runs on success, failure and cancellation alike.
                        busy = false
                    }
                }
            },
            enabled = !busy && password.length >= 8,
        )
    }
}
