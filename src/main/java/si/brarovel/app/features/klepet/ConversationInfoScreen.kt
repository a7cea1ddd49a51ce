package si.brarovel.app.features.klepet

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.chat.ChatConversation
import si.brarovel.app.core.chat.ChatPerson
import si.brarovel.app.core.ui.Avatar
import si.brarovel.app.core.ui.ConfirmDialog
import si.brarovel.app.core.ui.ContactPicker
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.Muted
import si.brarovel.app.core.ui.NavRow
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SectionHeader
import si.brarovel.app.core.ui.SettingField
import si.brarovel.app.core.ui.TextRow
import si.brarovel.app.core.ui.TopBarTitle
import si.brarovel.app.features.navigation.LocalChat

@Composable
fun ConversationInfoSheet(conversationId: String, onDismiss: () -> Unit, onLeft: () -> Unit) {
    val chat = LocalChat.current
    // A missing conversation counts as not a group, so the sheet is titled "Pogovor".
    val isGroup = chat.conversation(conversationId)?.isGroup == true
    FullScreenSheet(title = if (isGroup) "Skupina" else "Pogovor", onDismiss = onDismiss) {
        ConversationInfoScreen(conversationId, onLeft)
    }
}

@Composable
private fun ConversationInfoScreen(conversationId: String, onLeft: () -> Unit) {
    val chat = LocalChat.current
    val conversation = chat.conversation(conversationId)
    TopBarTitle(if (conversation?.isGroup == true) "Skupina" else "Pogovor")
    // The conversation may be gone, for example after leaving, so an empty page is shown instead
    // of stale details.
    if (conversation == null) {
        PageScroll { }
        return
    }
    InfoContent(conversation, onLeft)
}

@Composable
private fun InfoContent(conversation: ChatConversation, onLeft: () -> Unit) {
    val chat = LocalChat.current
    val scope = rememberCoroutineScope()
    val conversationId = conversation.id
    // Remembered without a key, so the field keeps its initial value and local edits even if the
    // conversation title later changes. A null title starts as empty text.
    val title = remember { mutableStateOf(conversation.title ?: "") }
    val addingMembers = remember { mutableStateOf(false) }
    val pending = remember { mutableStateListOf<ChatPerson>() } // contacts picked to add to the group
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val leaving = remember { mutableStateOf(false) }

    // Runs an action in the background with the busy flag set and shows its error message on failure.
    fun run(action: suspend () -> Unit) {
        // Set before launching, so the name field disables on this same frame. It is cleared in
        // finally on success, failure or cancellation.
        busy.value = true
        error.value = null
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation, such as the scope being cancelled when
                // this screen leaves composition, from being shown as an error message.
                throw e
            } catch (e: Exception) {
                error.value = e.userMessage
            } finally {
                busy.value = false
            }
        }
    }

    fun rename() {
        val next = title.value.trim()
        // A blank or whitespace-only name is silently ignored, and no error is shown.
        if (next.isEmpty()) return
        run { chat.rename(conversationId, next) }
    }

    fun addMembers() {
        // The ids are read before launching, so later toggles don't change this request. The
        // selection is cleared only after the call succeeds, so on failure the picker stays open
        // with its choices.
        val ids = pending.map { it.id }
        run { chat.addMembers(conversationId, ids); addingMembers.value = false; pending.clear() }
    }

    PageScroll(spacing = 24.dp) {
        val isGroup = conversation.isGroup
        val me = chat.me
        if (isGroup) {
            SettingField(
                label = "Ime skupine",
                value = title.value,
                onValueChange = { title.value = it },
                enabled = !busy.value,
                trailing = {
                    TextButton({ rename() }, Modifier.semantics { role = Role.Button }) { Text("Shrani") }
                },
            )
            Spacer(Modifier.height(24.dp))
            SectionHeader("Člani")
            // The current user is always listed first and filtered from the participants to avoid
            // showing twice. If me is null, all participants are shown in their given order.
            val members = buildList { if (me != null) add(me); addAll(conversation.participants.filter { it.id != me?.id }) }
            members.forEach { member ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Avatar(member.initials, modifier = Modifier.padding(end = 12.dp))
                    Text(member.userTitle, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    if (member.id == me?.id) Text("to ste vi", style = MaterialTheme.typography.bodySmall, color = Muted)
                }
            }
            if (!addingMembers.value) {
                NavRow("Dodaj člane", onClick = { addingMembers.value = true })
            } else {
                Text("Izberite stike, ki jih želite dodati. Skrite povezave ostanejo skrite.", style = MaterialTheme.typography.bodySmall, color = Muted, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
                // The current user is hidden from the picker by normalized value, which can't be
                // added to their own group.
                ContactPicker(selected = pending, available = conversation.contacts, hidden = setOf(chat.me?.normalized), dateLimited = true, onToggle = { person ->
                    if (person in pending) pending.remove(person) else pending.add(person)
                })
                val present = conversation.participants.map { it.normalized }.toSet()
                // This only warns. It doesn't block the Dodaj button, so already-present contacts
                // are still sent.
                if (pending.any { it.normalized in present }) {
                    Text("Eden od izbranih stikov je že v skupini.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
                }
                TextRow("Prekliči", onClick = { addingMembers.value = false; pending.clear() }, modifier = Modifier.align(Alignment.CenterHorizontally))
                PrimaryButton(label = "Dodaj", enabled = pending.isNotEmpty(), onClick = { addMembers() })
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp)) }
        if (isGroup) {
            TextRow("Zapusti skupino", onClick = { leaving.value = true }, destructive = true, modifier = Modifier.padding(top = 16.dp).align(Alignment.CenterHorizontally))
        }
    }

    if (leaving.value) {
        ConfirmDialog(
            title = "Zapustim skupino?",
            message = "Zgodovina vam ostane, novih sporočil ne boste videli.",
            confirmLabel = "Zapusti",
            onConfirm = { run { chat.leaveConversation(conversationId, onLeft) } },
            onDismiss = { leaving.value = false },
            destructive = true,
        )
    }
}
