/*
 * Shows one chip per Folder entry, labelled by chipLabel with the mailbox, and highlights the chip
 * at the current folder's ordinal; tapping a chip stores that folder in state.
 */
package si.brarovel.app.features.posta

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.ui.ChipRow

// Čipi map; izbira čipa zamenja trenutno mapo.
@Composable
internal fun FolderChipsItem(state: MailState) {
        // The index works both ways because Folder.entries lists the constants in ordinal order.
        ChipRow(
            Folder.entries.map { chipLabel(it, state.mailbox) },
            state.folder.ordinal,
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        ) { state.folder = Folder.entries[it] }
}
