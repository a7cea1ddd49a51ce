/*
 * Connects the dashboard to app updates. reportAppVersion sends the installed version name and
 * code and keeps the reply only when it offers an update, and UpdatePrompt turns that reply into
 * an offer banner. UpdateProgress follows AppUpdater.state through downloading, failure, and a
 * downloaded but uninstalled file. Every button calls AppUpdater.start, and the offer hides once
 * the updater leaves Idle, so the offer and the progress rows are never both shown.
 */
package si.brarovel.app.features.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import si.brarovel.app.BuildConfig
import si.brarovel.app.core.AppUpdater
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.models.AppVersionReport
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.T

/** Sporoči nameščeno različico; razpoložljiva posodobitev pristane v [pendingUpdate]. */
internal suspend fun reportAppVersion(pendingUpdate: MutableState<AppVersionReport?>) {
    try {
        val report = Api.post<AppVersionReport>(
            "/app/version",
            body("platform" to "android", "version" to BuildConfig.VERSION_NAME, "build" to BuildConfig.VERSION_CODE),
        )
        // takeIf turns a report without an update into null, which also clears any earlier offer.
        pendingUpdate.value = report.takeIf { it.updateAvailable }
    } catch (e: Exception) {
        // Cancellation propagates; any other error keeps the previous value, so no new offer
        // appears.
        if (e is CancellationException) throw e
    }
}

/** Ponudba nove različice na nadzorni plošči. */
@Composable
internal fun UpdatePrompt(report: AppVersionReport?) {
    val context = LocalContext.current
    // Example: if a report offers a newer release while the updater is Downloading, nothing is
    // shown here, because UpdateProgress takes over.
    if (report == null || AppUpdater.state != AppUpdater.State.Idle) return
    Row(
        Modifier.fillMaxWidth().background(AppTheme.nightSoft).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Na voljo je nova različica ${report.latest.label}.", Modifier.weight(1f), style = T.footnote)
        PrimaryButton("Posodobi", onClick = { AppUpdater.start(context) }, compact = true)
    }
}

/** Potek prenosa posodobitve, njegova napaka ali namestitev prenesene; nad spodnjo vrstico. */
@Composable
internal fun UpdateProgress() {
    val context = LocalContext.current
    when (val state = AppUpdater.state) {
        is AppUpdater.State.Downloading -> Column(
            Modifier.fillMaxWidth().background(AppTheme.nightSoft).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Prenašam posodobitev … ${state.percent} %", style = T.footnote)
            LinearProgressIndicator(
                progress = { state.percent / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = AppTheme.accent,
            )
        }
        is AppUpdater.State.Failed -> Column(
            Modifier.fillMaxWidth().background(AppTheme.nightSoft).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ErrorNote(state.message)
            // Retry restarts through the same call as the first download.
            GhostButton("Poskusi znova", onClick = { AppUpdater.start(context) }, compact = true)
        }
        // Downloaded, but not installed yet (the install permission was still to be given).
        AppUpdater.State.Ready -> Row(
            Modifier.fillMaxWidth().background(AppTheme.nightSoft).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Posodobitev je prenesena.", Modifier.weight(1f), style = T.footnote)
            PrimaryButton("Namesti", onClick = { AppUpdater.start(context) }, compact = true)
        }
        else -> Unit
    }
}
