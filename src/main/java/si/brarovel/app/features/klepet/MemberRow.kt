/*
 * Renders one member as a row showing an avatar, the name, and a caption with role and presence.
 * Presence is computed once per call from chat.online and fed to both the avatar and the caption,
 * so they always agree.
 */
package si.brarovel.app.features.klepet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.chat.ChatMember
import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.T

class MemberRow(
    private val chat: ChatStore,
) : @Composable (ChatMember) -> Unit {
    @Composable
    override fun invoke(member: ChatMember) {
        val online = chat.online.contains(member.id)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatAvatar(member.name, member.avatarUrl, 34.dp, online)
            // weight(1f) gives the text column the width left after the 34.dp avatar and the 12.dp
            // gap, so the name's ellipsis cuts within that space.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    member.name + if (member.id == chat.meId) " (vi)" else "",
                    style = T.subheadline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    (if (member.role.isTeam) "Ekipa" else "Stranka") +
                            if (online) " · na zvezi" else "",
                    style = T.caption,
                    color = AppTheme.mist,
                )
            }
        }
    }
}
