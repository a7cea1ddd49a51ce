/*
 * Draws one inquiry as a full-width list row, with a text column on the left holding the summary
 * and the "Oddano" creation line, and a status badge on the right. The clients screen uses the row
 * lambda as a ready-made item renderer.
 */
package si.brarovel.app.features.stranke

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
import si.brarovel.app.core.models.Inquiry
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

/** Composable lambdas used by the clients screen. */
internal object ClientInquiryContent {
    /**
     * The column has weight 1f, so the badge is measured first and the text takes only the width
     * that is left. A long summary is cut after two lines with an ellipsis instead of pushing the
     * badge out of the row. The badge's label and tone both come from the inquiry's status.
     */
    internal val row: @Composable (Inquiry) -> Unit = { inquiry ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    content = {
                        Text(text = inquiry.summary, style = T.subheadline, overflow = TextOverflow.Ellipsis, maxLines = 2)
                        Text(text = "Oddano " + SL.dateTime(inquiry.createdAt), color = AppTheme.mist, style = T.caption)
                    },
                )
                Badge(inquiry.status.label, inquiry.status.tone)
            },
        )
    }
}
