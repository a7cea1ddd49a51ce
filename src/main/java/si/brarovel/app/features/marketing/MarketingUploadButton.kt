/*
 * Starts uploads from the system photo picker and shows their progress for one booking. The button
 * opens a multi-select picker and hands the chosen URIs, the booking id and the folder to
 * MarketingUploadService. For the edited-video folder the picker offers videos only; otherwise it
 * offers images and videos. The status view reads MarketingUploadCenter by booking id: the
 * preparation step, the overall progress, the completed count, and errors. It shows nothing when
 * all of these are empty.
 */
package si.brarovel.app.features.marketing

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.ErrorList
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.OkNote
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.T

/** Izbira slik in videov s telefona; nalaganje teče v [MarketingUploadService]. */
@Composable
internal fun MarketingUploadButton(bookingId: String, folder: String? = null) {
    val context = LocalContext.current
    // A null folder, or any other value, means a regular upload of images and videos.
    val montaza = folder == MARKETING_VRSTA_MONTAZA
    // A cancelled picker returns an empty list, and then no service is started.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) MarketingUploadService.start(context, bookingId, folder, uris)
    }
    PrimaryButton(
        text = if (montaza) "Naloži zmontiran video" else "Naloži",
        icon = Icons.Outlined.Upload,
        compact = true,
        onClick = {
            val type = if (montaza) ActivityResultContracts.PickVisualMedia.VideoOnly
            else ActivityResultContracts.PickVisualMedia.ImageAndVideo
            pick.launch(PickVisualMediaRequest(type))
        },
    )
}

/** Potek nalaganja za dogodek: priprava, skupni napredek, naloženo in napake. */
@Composable
internal fun MarketingUploadStatus(bookingId: String) {
    val preparing = MarketingUploadCenter.preparing[bookingId]
    val summary = MarketingUploadCenter.summary(bookingId)
    val done = MarketingUploadCenter.completed[bookingId]
    // Preparation errors come first, followed by upload errors for the same booking.
    val errors = MarketingUploadCenter.prepareErrors[bookingId].orEmpty() + MarketingUploadCenter.errors[bookingId].orEmpty()
    // Returns early so a row with no upload activity adds no empty column.
    if (preparing == null && summary == null && done == null && errors.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // For example, index 2 of total 5 reads "Pripravljam 2. od 5 …".
        preparing?.let { Text("Pripravljam ${it.index}. od ${it.total} …", style = T.caption, color = AppTheme.mist) }
        // The summary splits into a file count and a fraction from 0 to 1. A fraction of 0.456
        // shows "46 %", and the bar gets the same fraction as a Float.
        summary?.let { (count, fraction) ->
            Text("Nalagam $count ${fileWord(count)} · ${(fraction * 100).roundToInt()} %", style = T.caption, color = AppTheme.mist)
            LinearProgressIndicator(progress = { fraction.toFloat() }, modifier = Modifier.fillMaxWidth(), color = AppTheme.accent)
        }
        // The done note is shown only when no upload is running, so it does not sit beside the
        // progress bar.
        if (summary == null && done != null) OkNote("Naloženo: $done ${fileWord(done)}.")
        if (errors.isNotEmpty()) {
            ErrorList(errors)
            // Clears the errors for this booking only.
            GhostButton(text = "Počisti napake", compact = true, onClick = { MarketingUploadCenter.clearErrors(bookingId) })
        }
    }
}
