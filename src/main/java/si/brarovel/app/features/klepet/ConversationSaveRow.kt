/*
 * Lays out an editable conversation title beside a "Shrani" button that runs
 * ConversationRenameAction. The text field writes straight into the shared title state. The save
 * action reads that state, along with busy and error, when it runs, so the field and the action
 * stay in step without copying values.
 */
package si.brarovel.app.features.klepet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.chat.ChatConversation
import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.GhostButton

class ConversationSaveRow(
    private val conversation: ChatConversation,
    private val scope: CoroutineScope,
    private val chat: ChatStore,
    private val conversationId: String,
    private val title: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrarovelTextField(
                title.value,
                { title.value = it },
                modifier = Modifier.weight(1f)
            )
            // Enabled only when idle, non-blank and changed. For example, with conversation.title
            // "Ekipa": a field of "Ekipa" or "  " disables the button, while "Ekipa A" with busy
            // false enables it.
            val enabled = !busy.value && title.value.isNotBlank() &&
                    title.value != conversation.title
            // Keyed on scope, chat and conversationId only. New values inside title, busy or error
            // need no new action because the holders are read on click, but replacing a holder
            // object keeps the old one.
            val onSave = remember(scope, chat, conversationId) {
                ConversationRenameAction(title, chat, conversationId, scope, busy, error)
            }
            GhostButton("Shrani", onSave, Modifier, enabled, true)
        }
    }
}
