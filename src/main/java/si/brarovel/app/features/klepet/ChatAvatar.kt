/*
 * Draws round chat avatars in Compose. ChatAvatar stacks initials under an optional remote image,
 * so a missing or failed image still leaves the initials visible, and it can add a small online
 * badge. ConversationAvatar chooses what to show for a conversation and passes name, URL and
 * online state down to ChatAvatar. For groups it falls back to a generic group icon.
 */
package si.brarovel.app.features.klepet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import si.brarovel.app.core.chat.ChatConversation
import si.brarovel.app.core.chat.chatInitials
import si.brarovel.app.core.ui.AppTheme

/** Okrogel avatar iz imena ([chatInitials]); z iniciali kot fallback pri napaki slike. */
@Composable
fun ChatAvatar(
    name: String,
    avatarUrl: String?,
    size: Dp = 40.dp,
    isOnline: Boolean = false,
) {
    // The outer box matches the circle's size, so a badge aligned to BottomEnd sits on the
    // circle's lower-right edge.
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.TopStart) {
        // The clip comes before the background, so the tint fills only the circle. Initials are
        // sized at 0.34 of the diameter, for example 40dp gives 13.6dp, converted to sp.
        Box(
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(AppTheme.accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // Iniciali vedno vidni pod sliko — ob napaki naloganja slika preprosto izgine
            Text(
                chatInitials(name).ifEmpty { "?" },
                color = AppTheme.accent,
                fontSize = with(LocalDensity.current) { (size * 0.34f).toSp() },
                fontWeight = FontWeight.SemiBold,
            )
            // Null and empty URLs both skip the request. The image is declared after the Text, so
            // once it loads it is drawn over the initials.
            if (!avatarUrl.isNullOrEmpty()) {
                // AsyncImage: ob napaki izgine, izriše se fallback (iniciali)
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.size(size).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        if (isOnline) {
            // The badge is 30% of the avatar, 12dp for 40dp, and is pushed 1dp outward. Its border
            // separates it from the avatar, and the semantics give it a spoken label because it
            // has no text.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .offset(1.dp, 1.dp)
                    .size(size * 0.3f)
                    .clip(CircleShape)
                    .background(AppTheme.green)
                    .border(2.dp, AppTheme.nightSoft, CircleShape)
                    .semantics { contentDescription = "Na zvezi" },
            )
        }
    }
}

/** Avatar razgovora: individualni → avatar drugega, skupinski → ikona skupine. */
@Composable
fun ConversationAvatar(conversation: ChatConversation, userId: String?, online: Set<String>, size: Dp = 40.dp) {
    val others = conversation.others(userId)
    when {
        // Online state is looked up by the other member's id in the online set.
        !conversation.isGroup && others.size == 1 ->
            ChatAvatar(others[0].name, others[0].avatarUrl, size, online.contains(others[0].id))
        // This branch is reached for a non-group conversation whose others list does not hold
        // exactly one member but which includes the current user. It shows the user's own avatar
        // without a badge.
        !conversation.isGroup && conversation.members.firstOrNull { it.id == userId } != null -> {
            // first cannot throw here, because the branch condition already found a matching
            // member.
            val self = conversation.members.first { it.id == userId }
            ChatAvatar(self.name, self.avatarUrl, size)
        }
        else -> Box(
            Modifier.size(size).clip(CircleShape).background(Color.White.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Group, null, Modifier.size(size * 0.5f), tint = Color.White.copy(alpha = 0.8f)) }
    }
}
