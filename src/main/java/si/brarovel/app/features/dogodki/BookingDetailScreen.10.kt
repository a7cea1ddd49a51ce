package si.brarovel.app.features.dogodki

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.features.stranka.FormFillScreen

private suspend fun loadSends(responseId: String, sends: MutableState<List<LinkSend>>) {
    // Any request or decode failure leaves an empty list rather than throwing.
    sends.value = runCatching {
        val data = Api.request("/forms/responses/$responseId/poslano", "GET", null).decodeToString()
        // A blank body means no sends. Passing it to the decoder would throw instead.
        if (data.isBlank()) emptyList() else Api.json.decodeFromString(ListSerializer(LinkSend.serializer()), data)
    }.getOrDefault(emptyList())
}

private fun CoroutineScope.linkContentSend(
    responseId: String,
    emails: String,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    sends: MutableState<List<LinkSend>>,
) {
    val parts = splitEmails(emails)
    // An empty list does nothing. The busy flag blocks a second send while one is in flight.
    if (parts.isEmpty() || busy.value) return
    // Only a loose check that '@' and '.' appear somewhere. The first address that fails is
    // reported, and nothing is sent.
    parts.firstOrNull { !it.contains("@") || !it.contains(".") }?.let {
        note.value = "Neveljaven e-naslov: $it"
        return
    }
    launch {
        busy.value = true
        note.value = null
        try {
            Api.send("/forms/responses/$responseId/poslji", "POST", body("emails" to parts))
            note.value = "Poslano na ${parts.joinToString(", ")}."
            // Reloads the history so the new send shows up.
            loadSends(responseId, sends)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the scope still cancels this job; otherwise the catch below
            // would swallow it and show it as an error note.
            throw e
        } catch (e: Exception) {
            note.value = e.userMessage
        } finally {
            // Clears busy after success, failure or cancellation.
            busy.value = false
        }
    }
}

private fun copyLink(clipboard: ClipboardManager, link: String, copied: MutableState<Boolean>) {
    clipboard.setText(AnnotatedString(link))
    copied.value = true
}

@Composable
private fun SendLine(s: LinkSend) {
    Text(
        text = buildAnnotatedString {
            append("Poslano na ")
            withStyle(SpanStyle(color = Color.White.copy(alpha = 0.85f))) { append(s.to) }
            append(" · ${SL.dateTime(s.at)}${s.by?.let { " · $it" } ?: ""}")
            withStyle(SpanStyle(color = if (s.failed) AppTheme.redText else AppTheme.mist)) {
                append(s.stateNote)
            }
        },
        color = AppTheme.mist,
        style = T.caption,
    )
}

@Composable
fun EventDetailsSection(response: FormResponse?) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        val publicToken = response?.accessToken
        // The form needs both the response and its access token, which becomes the share key.
        if (response == null || publicToken == null) {
            Text(
                text = "Podatki dogodka še niso pripravljeni.",
                color = AppTheme.mist,
                style = T.subheadline,
            )
        } else {
            // Keyed by form id so the fill screen is recreated when the form changes.
            key(response.form.id) {
                FormFillScreen(
                    shareKey = publicToken,
                    isAdminEdit = true,
                )
            }
        }
    }
}
