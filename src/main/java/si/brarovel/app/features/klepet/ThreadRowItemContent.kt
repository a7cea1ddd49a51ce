/*
 * Draws one entry of a thread-row list, chosen by index, as the composable that matches its
 * ThreadRow kind. The class holds the chat store, conversation ids and several shared MutableState
 * holders (draft, editing, replyTo, toDelete, lightbox). Tap, edit and delete handlers are small
 * action objects that are given these holders. Each action is wrapped in remember, so recomposing
 * a row reuses the same handler until its keys change. The caller supplies the lazy item scope and
 * an index into items.
 */
package si.brarovel.app.features.klepet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.chat.ChatConversation
import si.brarovel.app.core.chat.ChatMessage
import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.T

/** Renders one row of the chat thread list. */
internal class ThreadRowItemContent(
    private val items: List<ThreadRow>,
    private val scope: CoroutineScope,
    private val chat: ChatStore,
    private val conversationId: String,
    private val meId: String,
    private val conversation: ChatConversation?,
    private val draft: MutableState<String>,
    private val focusRequester: FocusRequester,
    private val editing: MutableState<ChatMessage?>,
    private val replyTo: MutableState<ChatMessage?>,
    private val toDelete: MutableState<ChatMessage?>,
    private val lightbox: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val row = this.items[index]
        // Singleton rows are matched with == and data rows with is. A row that matches no branch
        // draws nothing.
        when {
            row == ThreadRow.LoadOlder ->
                Text(
                    text = "Naloži starejša",
                    style = T.caption,
                    color = AppTheme.accent,
                    textAlign = TextAlign.Center,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable(
                                onClick =
                                    remember(this.scope, this.chat, this.conversationId) {
                                        LoadOlderAction(this.scope, this.chat, this.conversationId)
                                    },
                            ).padding(vertical = 8.dp),
                )

            row is ThreadRow.Error ->
                Box(modifier = Modifier.padding(bottom = 8.dp)) {
                    ErrorNote(row.message)
                }

            row == ThreadRow.Empty ->
                Text(
                    "Ni še sporočil. Napišite prvo.",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    style = T.subheadline,
                    color = AppTheme.mist,
                    textAlign = TextAlign.Center,
                )

            row is ThreadRow.Day -> {
                DaySeparator(row.message)
            }

            row is ThreadRow.Bubble -> {
                val m = row.message
                // A message counts as the user's own only when its sender id equals meId exactly.
                val isMe = m.senderId == this.meId
                // Sender names appear only on other people's messages in group conversations. A
                // null conversation is treated as not a group, so no names are shown.
                val showName = (this.conversation?.isGroup ?: false) && !isMe
                MessageBubble(
                    message = m,
                    isMe = isMe,
                    showSenderName = showName,
                    grouped = row.grouped,
                    onTap = remember(m) { ReplyToMessageAction(m, this.focusRequester, this.editing, this.replyTo) },
                    onEdit =
                        if (isMe && m.body.isNotEmpty()) {
                            // Keyed on the message and the draft holder, since the action gets
                            // both along with the focus, reply and editing holders.
                            remember(m, this.draft) {
                                EditMessageAction(m, this.focusRequester, this.replyTo, this.editing, this.draft)
                            }
                        } else {
                            null
                        },
                    onDelete = if (isMe) remember(m) { DeleteRequestAction(m, this.toDelete) } else null,
                    onOpenLightbox = remember { LightboxOpenAction(this.lightbox) },
                )
            }

            row is ThreadRow.Receipt -> {
                // The receipt gets the store together with the row's own message and conversation,
                // not the class's conversation field.
                Receipt(this.chat, row.message, row.conversation)
            }

            row is ThreadRow.Typing -> {
                // Each name goes through FirstNameFormatter. Two names give "A, B tipkajo…", one
                // gives "A tipka…", and an empty list falls to the singular " tipka…".
                val names = row.names.joinToString(", ") { FirstNameFormatter(it) } + " " + (if (row.names.size > 1) "tipkajo" else "tipka") + "…"
                Text(names, style = T.caption, color = AppTheme.mist, modifier = Modifier.padding(top = 10.dp))
            }

            row == ThreadRow.Bottom -> {
                // The Bottom row draws only a 1 dp spacer, so it still exists as an item at the
                // end of the list.
                Spacer(modifier = Modifier.height(1.dp))
            }
        }
    }

}
