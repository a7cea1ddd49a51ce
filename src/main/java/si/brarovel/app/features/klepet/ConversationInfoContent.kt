/*
 * Renders the info panel of one conversation inside a column: an optional error note, a group-name
 * editor, the member list with an add-members flow, a mute toggle and a leave button. The name
 * editor, the add flow and the leave section appear only when the conversation is a group. The
 * caller owns every piece of mutable state, and this panel only reads it, flips it or passes it on
 * to actions. The busy flag disables the action buttons while a request runs.
 */
package si.brarovel.app.features.klepet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.chat.ChatConversation
import si.brarovel.app.core.chat.ChatPerson
import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SectionTitle
import si.brarovel.app.core.ui.T

/**
 * The conversation is a snapshot that the caller supplies, so every label and condition below
 * reflects it as of this composition.
 */
@Composable
internal fun ColumnScope.InfoContent(
    conversation: ChatConversation,
    error: MutableState<String?>,
    scope: CoroutineScope,
    chat: ChatStore,
    conversationId: String,
    title: MutableState<String>,
    busy: MutableState<Boolean>,
    picked: SnapshotStateList<ChatPerson>,
    adding: MutableState<Boolean>,
    confirmLeave: MutableState<Boolean>,
) {
    // Shown above all sections whenever a message is set.
    error.value?.let { ErrorNote(it) }

    if (conversation.isGroup) {
        LabeledField("Ime skupine") {
            // ConversationSaveRow returns a callable that is invoked at once. It gets the same
            // busy and error state, so saving the name also blocks the other buttons.
            ConversationSaveRow(conversation, scope, chat, conversationId, title, busy, error)()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("Člani", ChatFormat.members(conversation.members.size))
        // Built once per composition and reused for every row in the member list.
        val memberRow = MemberRow(chat)
        DividedList(conversation.members) { memberRow(it) }

        if (conversation.isGroup) {
            // The adding flag switches between the single button and the picker with its action
            // row.
            if (!adding.value) {
                GhostButton("Dodaj člana", onClick = { adding.value = true }, fullWidth = true)
            } else {
                // Passes the current member ids as a set, so a group of three members yields a
                // three-id set.
                PeoplePicker(picked, conversation.members.map { it.id }.toSet())
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Cancel also clears the picked list, so reopening the picker starts with an
                    // empty selection.
                    GhostButton(
                        "Prekliči",
                        onClick = {
                            adding.value = false
                            picked.clear()
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // Disabled while busy or with an empty selection, so an empty add is never
                    // requested. The ids are copied at click time (AddMembersAction).
                    PrimaryButton(
                        "Dodaj v skupino",
                        onClick = AddMembersAction(picked, chat, conversationId, adding, scope, busy, error),
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value && picked.isNotEmpty(),
                    )
                }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("Obvestila")
        Text(
            if (conversation.isMuted) "Utišano — brez potiskov in brez štetja v znački."
            else "Nova sporočila obveščajo.",
            color = AppTheme.mist,
            style = T.caption,
        )
        GhostButton(
            text = if (conversation.isMuted) "Vklopi obvestila" else "Utiši pogovor",
            onClick = {
                scope.runInfo(busy, error) {
                    // Receives the rendered conversation, so it uses the same isMuted value that
                    // chose this button's label.
                    toggleMute(chat, conversationId, conversation)
                }
            },
            enabled = !busy.value,
            fullWidth = true,
        )
    }

    if (conversation.isGroup) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle("Zapusti skupino")
            Text(
                "Zgodovina vam ostane, novih sporočil ne boste videli.",
                color = AppTheme.mist,
                style = T.caption,
            )
            // Only sets confirmLeave to true, so nothing is sent from here.
            GhostButton(
                "Zapusti",
                onClick = { confirmLeave.value = true },
                enabled = !busy.value,
                fullWidth = true,
                destructive = true,
            )
        }
    }
}
