/*
 * Shows a full-screen sheet with the details of one chat conversation, where the user can rename
 * it, add picked people as members, or leave it after a confirmation. ConversationInfoSheet titles
 * the sheet by the conversation's group flag and hosts ConversationInfoScreen. That screen keeps
 * the edited title, pending picks, and the busy, error and leave-dialog flags in remembered state
 * and passes them to InfoContent. Store calls go through runInfo, which sets busy, clears the old
 * error and turns failures into a user message.
 */
package si.brarovel.app.features.klepet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.chat.ChatPerson
import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.ui.ConfirmDialog
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.TopBarTitle
import si.brarovel.app.features.navigation.LocalChat

@Composable
fun ConversationInfoSheet(conversationId: String, onDismiss: () -> Unit, onLeft: () -> Unit) {
    val chat = LocalChat.current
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
    val scope = rememberCoroutineScope()
    // Seeded once from the conversation title, or empty when none is found. Because remember has
    // no key, later title changes in the store do not overwrite what the user typed.
    val title = remember { mutableStateOf(conversation?.title ?: "") }
    val addingMembers = remember { mutableStateOf(false) }
    val pending = remember { mutableStateListOf<ChatPerson>() } // people picked to add to the group
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val leaving = remember { mutableStateOf(false) }
    // The remember calls sit above this return, so they run on every composition whether or not
    // the conversation is found.
    if (conversation == null) {
        PageScroll { }
        return
    }

    PageScroll(spacing = 24.dp) {
        InfoContent(conversation, error, scope, chat, conversationId, title, busy, pending, addingMembers, leaving)
    }

    // Confirming leaves through runInfo, so a failure lands in error. Dismissing only clears the
    // flag.
    if (leaving.value) {
        ConfirmDialog(
            title = "Zapustim skupino?",
            message = "Zgodovina vam ostane, novih sporočil ne boste videli.",
            confirmLabel = "Zapusti",
            onConfirm = { scope.runInfo(busy, error) { leaveConversation(chat, conversationId, onLeft) } },
            onDismiss = { leaving.value = false },
            destructive = true,
        )
    }
}

// Runs an action in the background with the busy flag set and shows its error message on failure.
internal fun CoroutineScope.runInfo(busy: MutableState<Boolean>, error: MutableState<String?>, action: suspend () -> Unit) {
    // Both flags are set before launch, so the UI sees busy and loses the stale error at once, not
    // when the coroutine starts.
    busy.value = true
    error.value = null
    launch {
        try {
            action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.userMessage
        } finally {
            // Busy is reset on success, failure and cancellation alike.
            busy.value = false
        }
    }
}

internal fun rename(
    title: MutableState<String>,
    chat: ChatStore,
    conversationId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Surrounding spaces are dropped, so "  Izlet  " is sent as "Izlet". A blank title returns
    // without touching busy or error.
    val next = title.value.trim()
    if (next.isEmpty()) return
    scope.runInfo(busy, error) { chat.rename(conversationId, next) }
}

internal fun addMembers(
    pending: SnapshotStateList<ChatPerson>,
    chat: ChatStore,
    conversationId: String,
    addingMembers: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The ids are copied before launching, so picks changed while the request runs do not alter
    // what is sent.
    val ids = pending.map { it.id }
    // The picker closes and the picks clear only after the store call returns. On failure both
    // stay, so the user can retry.
    scope.runInfo(busy, error) { chat.addMembers(conversationId, ids); addingMembers.value = false; pending.clear() }
}
