/*
 * Builds a Compose button that saves every marketing file of an event to the phone by asking the
 * server for a link per file and handing each link to Android's DownloadManager. A tap checks the
 * API level and storage permission, then either asks for the permission or calls start() directly.
 * The permission callback also calls start() once the permission is granted. start() runs
 * enqueueAll in a coroutine and sets busy, done and error, which drive the button label and the
 * notes below it. enqueueAll fetches and enqueues the files one by one, in list order.
 */
package si.brarovel.app.features.marketing

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.OkNote
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

/**
 * Skupni prenos vseh datotek paketa na telefon prek Androidovega
 * DownloadManagerja, ki prenaša v ozadju in pokaže napredek v obvestilih.
 * Mapo imenuje po dogodku.
 *
 * Povezavo za prenos vsake datoteke dobi od strežnika s svojo zahtevo tik
 * pred vpisom v prenašalec. Do Androida 9 (API 28) je za pisanje v skupno
 * mapo potrebno dovoljenje WRITE_EXTERNAL_STORAGE — ko je dovoljenje
 * odobreno, se prenos požene sam.
 */
@Composable
fun MarketingDownloadAll(event: MarketingEvent, files: List<MarketingFile>) {
    // With no files nothing is rendered at all, not even the hint text.
    if (files.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    fun start() {
        scope.launch {
            // Old done and error values are cleared at the start of each run so only the latest
            // outcome is shown; busy disables the button so a second batch cannot start meanwhile.
            busy = true
            error = null
            done = null
            try {
                // If a request fails partway, files enqueued before it keep downloading while
                // error is set and done stays null.
                val n = enqueueAll(context, event, files)
                done = "Prenos teče ($n ${datotek(n)}) — napredek je v obvestilih. " +
                    "Videi bodo v Galeriji, mapa Studio."
            } catch (e: Exception) {
                error = e.userMessage
            } finally {
                busy = false
            }
        }
    }

    // The launcher's callback runs start() only when the permission is granted; a refusal shows an
    // error note instead.
    val askPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) start() else error = "Brez dovoljenja za shranjevanje prenosa ni mogoče začeti."
    }

    // Total size of all files, shown in the button label next to the file count.
    val totalBytes = files.sumOf { it.sizeBytes }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        GhostButton(
            text = if (busy) "Pripravljam prenos …" else "Prenesi vse (${files.size} · ${marketingFileSize(totalBytes)})",
            icon = Icons.Outlined.Download,
            enabled = !busy,
            onClick = {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(
                        context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The permission is requested only below Android 10 (Q) when it is not yet
                    // granted; from Q on start() runs without asking.
                    askPermission.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    start()
                }
            },
        )
        // The hint appears only in the idle state, before any result or error exists.
        if (done == null && error == null && !busy) {
            Text(
                "Shrani vse na ta telefon, da jih urejaš v svoji aplikaciji.",
                color = AppTheme.mist, style = T.caption,
            )
        }
        done?.let { OkNote(it) }
        error?.let { ErrorNote(it) }
    }
}

/**
 * Picks the Slovenian noun form from the last two digits, e.g. 1 or 101 gives datoteka, 2 gives
 * datoteki, 4 gives datoteke, 12 or 0 gives datotek.
 */
private fun datotek(n: Int): String = when {
    n % 100 == 1 -> "datoteka"
    n % 100 == 2 -> "datoteki"
    n % 100 == 3 || n % 100 == 4 -> "datoteke"
    else -> "datotek"
}

/** Ime mape: datum dogodka + stranka, nedovoljeni znaki zamenjani s presledkom, največ 80 znakov. */
private fun folderName(event: MarketingEvent): String {
    // Runs of whitespace are collapsed after the replacement, so "Ana / Bo" becomes "Ana Bo"; the
    // final trim removes a space that take(80) may leave at the cut.
    val clean = event.clientName.replace(Regex("[\\\\/:*?\"<>|]"), " ").replace(Regex("\\s+"), " ").trim()
    return "${SL.isoDay(event.eventDate)} $clean".take(80).trim()
}

/**
 * Only an already blank name can end up blank here, since each replaced character becomes an
 * underscore.
 */
private fun safeFileName(name: String): String =
    name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "datoteka" }

/** Prijavi vsako datoteko v DownloadManager; vrne število prijavljenih. */
private suspend fun enqueueAll(context: Context, event: MarketingEvent, files: List<MarketingFile>): Int {
    // A missing service makes !! throw, which start() reports through its catch block.
    val dm = context.getSystemService(DownloadManager::class.java)!!
    val dir = "Studio/${folderName(event)}"
    files.forEach { f ->
        val bytes = Api.request("/bookings/${event.id}/marketing/${f.id}/prenos", "GET", null)
        val link = Api.json.decodeFromString<MarketingDownloadLink>(
            bytes.decodeToString().ifBlank { "{}" }
        )
        val type = if (f.isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        val request = DownloadManager.Request(Uri.parse(link.url))
            .setTitle(link.fileName)
            .setDescription(event.clientName)
            .setMimeType(f.mimeType)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(type, "$dir/${safeFileName(link.fileName.ifBlank { f.fileName })}")
            .setAllowedOverMetered(true)
        dm.enqueue(request)
    }
    // Equals the count enqueued, because any failure throws before this line is reached.
    return files.size
}
