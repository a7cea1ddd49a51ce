package si.brarovel.app.features.dogodki

import android.content.Intent
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import si.brarovel.app.core.Brand
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.T

// LinkContent shows the shareable questionnaire link, a copy and share action,
// and the e-mail sending form with its list of sends.

// ── Survey link ─────────────────────────────────────────

@Composable
private fun LinkContent(responseId: String, responseSlug: String, linkTo: String, onLinkToChange: (String) -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Built from the slug, not responseId; with slug "abc" the link ends in "/vprasalnik/abc".
    val url = "${Brand.webURL}/vprasalnik/$responseSlug"
    var copied by remember { mutableStateOf(false) }
    // Sending, error and sends are kept as state holders rather than bare delegates because
    // sendLinks and loadSends write into them from coroutines; the delegated vals below only read
    // them.
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val sendErrorState = remember { mutableStateOf<String?>(null) }
    val sendError by sendErrorState
    val sendsState = remember { mutableStateOf<List<LinkSend>>(emptyList()) }
    val sends by sendsState

    // Keyed on responseId, so the sends list reloads when the response changes and the load is
    // cancelled if this leaves composition.
    LaunchedEffect(responseId) { loadSends(responseId, sendsState) }
    // Resets the "copied" label after a short while.
    LaunchedEffect(copied) { if (copied) { delay(2500); copied = false } }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tapping again while "copied" is already true leaves the key unchanged, so the 2500
            // ms reset timer keeps running rather than restarting.
            PrimaryButton(
                text = if (copied) "Povezava kopirana" else "Kopiraj povezavo",
                onClick = { clipboard.setText(AnnotatedString(url)); copied = true },
                full = true, leadingIcon = Icons.Outlined.Link,
            )
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .border(1.dp, AppTheme.ghostBorder, CircleShape)
                    .clickable {
                        val intent = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, url)
                        // A chooser is forced every time, so the user picks the target app even if
                        // a default is set.
                        context.startActivity(Intent.createChooser(intent, "Deli povezavo"))
                    }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Share, "Deli povezavo", modifier = Modifier.size(16.dp), tint = Color.White)
            }
        }

        // linkTo is owned by the caller, which keeps the typed addresses across recompositions of
        // this screen.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BrarovelTextField(
                value = linkTo,
                onValueChange = onLinkToChange,
                modifier = Modifier.weight(1f),
                placeholder = "E-naslovi, ločeni z vejico",
                keyboardType = KeyboardType.Email,
                capitalization = KeyboardCapitalization.None,
                imeAction = ImeAction.Send,
                onImeAction = { sendLinks(linkTo, scope, sendingState, sendErrorState, responseId, sendsState) },
            )
            // Disabled while a send is in flight or the field is only whitespace, to stop repeat
            // sends from the button.
            GhostButton(
                text = if (sending) "Pošiljam…" else "Pošlji",
                enabled = !sending && linkTo.trim().isNotEmpty(),
                full = true,
                onClick = { sendLinks(linkTo, scope, sendingState, sendErrorState, responseId, sendsState) },
            )
        }
        sendError?.let {
            Text(it, style = T.caption, color = AppTheme.mist)
        }

        // With no sends, nothing is drawn, so no empty spacing is added to the column.
        if (sends.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                sends.forEach { SendLine(it) }
            }
        }
    }
}
