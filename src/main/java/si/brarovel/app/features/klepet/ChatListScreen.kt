package si.brarovel.app.features.klepet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.chat.ChatConversation
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.T
import si.brarovel.app.features.navigation.LocalChat

/** Seznam pogovorov: neprebrana, kdo je na zvezi, oznaka rezervacije; "+" začne nov pogovor. */
@Composable
fun ChatListScreen() {
    val chat = LocalChat.current
    val nav = LocalNav.current
    var creating by remember { mutableStateOf(false) }

    fun open(id: String) = nav.push("Klepet") { ChatThreadScreen(id) }

    // A chat push opens its conversation once.
    val target = PushRouter.chatTarget
    LaunchedEffect(target) {
        val conversationId = PushRouter.chatTarget?.conversationId ?: return@LaunchedEffect
        PushRouter.chatTarget = null
        open(conversationId)
    }

    val list = chat.conversations
    PageScroll(spacing = 12.dp) {
        PrimaryButton("Nov pogovor", { creating = true }, compact = true, icon = Icons.Outlined.Add)
        chat.errorMessage?.let { ErrorNote(it) }
        when {
            list == null -> LoadingRow()
            list.isEmpty() -> EmptyState("Ni še pogovorov.")
            else -> DividedList(list) { conversation ->
                ConversationRow(conversation, onOpen = { open(conversation.id) })
            }
        }
    }

    if (creating) {
        NewConversationSheet(onDismiss = { creating = false }, onCreated = {
            creating = false
            open(it.id)
        })
    }
}

@Composable
private fun ConversationRow(conversation: ChatConversation, onOpen: () -> Unit) {
    val chat = LocalChat.current
    val nav = LocalNav.current
    val me = chat.meId
    val unread = conversation.unreadCount > 0
    val typing = chat.typingNames(conversation.id)
    val last = conversation.lastMessage
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ConversationAvatar(conversation, me, chat.online, 44.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    conversationTitle(conversation, me),
                    Modifier.weight(1f),
                    style = T.subheadline.copy(fontWeight = if (unread) FontWeight.Bold else FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                conversation.lastMessageAt?.let { Text(ChatFormat.time(it), style = T.caption, color = AppTheme.mist) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    when {
                        typing.isNotEmpty() -> typing.joinToString(", ") { FirstNameFormatter(it) } + " tipka…"
                        last == null -> "Ni še sporočil"
                        last.senderId == me -> "Vi: " + last.preview
                        else -> last.preview
                    },
                    Modifier.weight(1f),
                    style = T.caption,
                    color = if (unread) Color.White else AppTheme.mist,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (conversation.isMuted) {
                    Icon(Icons.Outlined.NotificationsOff, "Utišano", Modifier.size(14.dp), tint = AppTheme.mist)
                }
                if (unread) {
                    Text(
                        if (conversation.unreadCount > 99) "99+" else "${conversation.unreadCount}",
                        Modifier
                            .clip(CircleShape)
                            .background(AppTheme.accent)
                            .padding(horizontal = 7.dp, vertical = 1.dp),
                        color = AppTheme.ink,
                        style = T.caption2.copy(fontWeight = FontWeight.Bold),
                    )
                }
            }
            conversation.booking?.let { booking ->
                Badge(
                    "${booking.typeLabel} · ${booking.fullDate}",
                    BadgeTone.Accent,
                    Modifier.clip(CircleShape).clickable {
                        nav.push(booking.typeLabel) { BookingDetailSlot(booking)() }
                    },
                )
            }
        }
    }
}
