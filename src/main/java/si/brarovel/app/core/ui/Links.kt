package si.brarovel.app.core.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Opens [uri] (web, tel:, mailto: …) in whatever app handles it; does nothing if none does. */
fun Context.openUri(uri: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (e: Exception) {
        // Ni aplikacije, ki bi odprla povezavo.
    }
}

/** Opens a web page (payment, questionnaire, password reset) in the browser. */
fun openInApp(context: Context, url: String) = context.openUri(url)

/** A tappable phone number that starts a call. */
@Composable
fun PhoneLink(phone: String) = LinkRow(Icons.Outlined.Call, Phone.format(phone), Phone.uri(phone))

/** A tappable e-mail address that opens the mail app. */
@Composable
fun EmailLink(email: String) = LinkRow(Icons.Outlined.Mail, email, "mailto:$email")

/** A tappable web address; "https://" is added when missing. */
@Composable
fun WebLink(url: String) {
    val full = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
    LinkRow(Icons.Outlined.Language, url.removePrefix("https://").removePrefix("http://").trimEnd('/'), full)
}

@Composable
private fun LinkRow(icon: ImageVector, text: String, uri: String) {
    val context = LocalContext.current
    Row(
        Modifier
            .clickable { context.openUri(uri) }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = AppTheme.accent)
        Text(text, color = AppTheme.accent, style = T.subheadline, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
