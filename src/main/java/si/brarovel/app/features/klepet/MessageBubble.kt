/*
 * Draws the parts of a chat thread: one message bubble with an optional reply quote, image
 * attachments, body and time; a day separator; and a read receipt under the user's own message.
 * MessageBubble keeps only its menu-open flag and passes every action to the caller through
 * callbacks. The edit and delete menu entries appear only when the caller supplies those lambdas.
 * Receipt asks ChatStore who has read a message and compares that count with the conversation's
 * other members to choose its label. The bubble's time and the separator's label both come from
 * ChatFormat applied to createdAt.
 */
package si.brarovel.app.features.klepet

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import si.brarovel.app.core.chat.ChatConversation
import si.brarovel.app.core.chat.ChatMessage
import si.brarovel.app.core.chat.ChatStore
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Hairline
import si.brarovel.app.core.ui.T

/**
 * Eno sporočilo v niti. Dotik odgovori nanj; dolg pritisk odpre meni (odgovor, urejanje in
 * brisanje, kolikor je podanih). Dotik slike jo odpre čez cel zaslon.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    message: ChatMessage,
    isMe: Boolean,
    showSenderName: Boolean,
    grouped: Boolean,
    onTap: () -> Unit,
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onOpenLightbox: (String) -> Unit,
) {
    // Open flag of the long-press menu, local to this composition: onLongClick sets it, and
    // dismissing the menu or choosing any item clears it before that item's callback runs.
    var menu by remember { mutableStateOf(false) }
    // A grouped message gets 2 dp of top spacing instead of 10 dp, so consecutive bubbles sit
    // close together. The caller decides what counts as grouped. Own messages align to the end and
    // others to the start.
    Column(
        Modifier.fillMaxWidth().padding(top = if (grouped) 2.dp else 10.dp),
        horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
    ) {
        // The sender name shows only at the start of a group, and only when the caller asks for
        // it. A null sender gives an empty label rather than removing the row.
        if (showSenderName && !grouped) {
            Text(
                message.sender?.name.orEmpty(),
                Modifier.padding(start = 12.dp, bottom = 2.dp),
                style = T.caption,
                color = AppTheme.mist,
            )
        }
        // The Box anchors the DropdownMenu to the bubble, so the menu opens at the bubble's
        // position.
        Box {
            // Width is capped at 280 dp. The clickable comes after clip, so the ripple follows the
            // rounded shape. It comes before padding, so the padded area also responds to touch.
            Column(
                Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isMe) AppTheme.accent.copy(alpha = 0.22f) else AppTheme.nightSoft)
                    .then(
                        // A withdrawn message takes no action.
                        if (message.isDeleted) Modifier
                        else Modifier.combinedClickable(onClick = onTap, onLongClick = { menu = true }),
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A quote of the replied-to message, cut to two lines with an ellipsis. The sender
                // label is left out when the quote has no name, and a withdrawn original shows a
                // fixed notice instead of its text.
                message.replyTo?.let { reply ->
                    Column(
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(AppTheme.hairline)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        reply.senderName?.let { Text(it, style = T.caption2, color = AppTheme.accent) }
                        Text(
                            if (reply.deleted) "Sporočilo je umaknjeno" else reply.body,
                            style = T.caption,
                            color = AppTheme.mist,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Each image is 220 dp wide, and its height follows the width/height ratio clamped
                // to 0.5..2. For example, 4000×1000 gives 4, clamped to 2, so the image is 110 dp
                // tall. A missing or zero dimension falls back to 4:3, which gives 165 dp.
                // Cropping fills the box.
                message.attachments.forEach { image ->
                    val ratio = if ((image.width ?: 0) > 0 && (image.height ?: 0) > 0) {
                        (image.width!!.toFloat() / image.height!!).coerceIn(0.5f, 2f)
                    } else 4f / 3f
                    // Tapping an image passes its URL to onOpenLightbox. The image's own clickable
                    // takes the tap, so the bubble's onTap does not also fire.
                    AsyncImage(
                        model = image.url,
                        contentDescription = "Slika",
                        modifier = Modifier
                            .width(220.dp)
                            .aspectRatio(ratio)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { onOpenLightbox(image.url) },
                        contentScale = ContentScale.Crop,
                    )
                }
                // A withdrawn message shows its preview in italics in place of the body. A live
                // message with an empty body gets no text row, so an image-only message shows just
                // the pictures and the time.
                if (message.isDeleted) {
                    Text(message.preview, style = T.body.copy(fontStyle = FontStyle.Italic), color = AppTheme.mist)
                } else if (message.body.isNotEmpty()) {
                    Text(message.body, style = T.body)
                }
                // " · urejeno" is appended only when editedAt is set and the message is not
                // withdrawn.
                Text(
                    ChatFormat.clock(message.createdAt) + if (message.editedAt != null && !message.isDeleted) " · urejeno" else "",
                    style = T.caption2,
                    color = AppTheme.mist,
                )
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Reply is always in the menu. It clears the flag and then calls onTap, which is
                // the same action as a plain tap.
                DropdownMenuItem(text = { Text("Odgovori") }, onClick = { menu = false; onTap() })
                // Edit and Delete are added only when the caller passed non-null lambdas.
                onEdit?.let { edit -> DropdownMenuItem(text = { Text("Uredi") }, onClick = { menu = false; edit() }) }
                onDelete?.let { delete ->
                    DropdownMenuItem(text = { Text("Izbriši", color = AppTheme.red) }, onClick = { menu = false; delete() })
                }
            }
        }
    }
}

/** Ločnik pred prvim sporočilom dneva: "Danes", "Včeraj" ali datum. */
@Composable
internal fun DaySeparator(message: ChatMessage) {
    // The two boxes have equal weight, so they split the leftover width and centre the label
    // between the hairlines.
    Row(
        Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) { Hairline() }
        Text(ChatFormat.dayLabel(message.createdAt), style = T.caption, color = AppTheme.mist)
        Box(Modifier.weight(1f)) { Hairline() }
    }
}

/** Pod zadnjim lastnim sporočilom: kdo ga je že prebral. */
@Composable
internal fun Receipt(chat: ChatStore, message: ChatMessage, conversation: ChatConversation) {
    val readers = chat.readers(message, conversation)
    // The label is chosen as follows. With no readers it reads "Poslano". In a one-to-one chat any
    // reader gives "Prebrano", and in a group so does a reader count equal to everyone but me.
    // Otherwise the readers' first names are listed. Example: a group of four has three others, so
    // two readers are listed by name and three give "Prebrano".
    val text = when {
        readers.isEmpty() -> "Poslano"
        !conversation.isGroup || readers.size == conversation.others(chat.meId).size -> "Prebrano"
        else -> "Prebrali: " + readers.joinToString(", ") { ChatFormat.firstName(it.name) }
    }
    // The label spans the full width and is right-aligned, so it sits under the end of the bubble.
    Text(
        text,
        Modifier.fillMaxWidth().padding(top = 4.dp),
        style = T.caption2,
        color = AppTheme.mist,
        textAlign = TextAlign.End,
    )
}
