/*
 * A card for one marketing file. It shows a video or image icon, the file name, a line of size,
 * uploader and optional day, a "Čaka" badge while review is pending, and a delete icon for
 * editors. Deletion goes through a confirmation dialog. On confirm, deleteMarketingFile runs in
 * the card's coroutine scope with onChanged and the card's own error state, which the card shows
 * under its row.
 */
package si.brarovel.app.features.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.BarIcon
import si.brarovel.app.core.ui.ConfirmDialog
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/** Ena datoteka dogodka; [canEdit] doda brisanje, [dayVisible] pokaže dan nalaganja. */
@Composable
internal fun MarketingFileCard(file: MarketingFile, canEdit: Boolean, dayVisible: Boolean, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Error local to this card, so a failed delete marks only this file.
    val error = remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    Column(Modifier.brarovelCard(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(if (file.isVideo) Icons.Outlined.Movie else Icons.Outlined.Image, null, tint = AppTheme.mist)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(file.fileName, style = T.subheadline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Null parts, such as an unknown size or uploader or a hidden day, are dropped
                // before the parts are joined with " · ".
                Text(
                    listOfNotNull(
                        marketingFileSize(file.sizeBytes), file.uploadedBy,
                        if (dayVisible) SL.date(file.createdAt) else null,
                    ).joinToString(" · "),
                    style = T.caption, color = AppTheme.mist,
                )
            }
            // Only the exact status "CAKA" gets the badge.
            if (file.reviewStatus == "CAKA") Badge("Čaka", BadgeTone.Accent)
            if (canEdit) BarIcon(Icons.Outlined.Delete, "Izbriši", tint = AppTheme.mist) { confirm = true }
        }
        error.value?.let { ErrorNote(it) }
    }
    // The dialog is shown while the flag is set. In this code only onDismiss clears the flag.
    if (confirm) {
        ConfirmDialog(
            title = "Izbrišem datoteko?",
            message = file.fileName,
            confirmLabel = "Izbriši",
            destructive = true,
            onConfirm = { scope.launch { deleteMarketingFile(file, onChanged, error) } },
            onDismiss = { confirm = false },
        )
    }
}
