/*
 * Shows the current folder's title in upper case, as a semibold caption in AppTheme.mist with
 * extra letter spacing.
 */
package si.brarovel.app.features.posta

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

// Ime trenutne mape z velikimi črkami.
@Composable
internal fun FolderTitleItem(state: MailState) {
        // Upper-casing uses SL.locale rather than the device default, so that locale's case rules
        // decide the result; the 4 dp bottom padding keeps the caption close to what follows it.
        Text(
            state.folder.title.uppercase(SL.locale),
            style = T.caption2.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp),
            color = AppTheme.mist,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 4.dp),
        )
}
