package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.serialization.decodeFromString
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.PdfThumbnailCache
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T

// === 1. Vrnitev iz Space ==================================================================

/// Če aktivnost med čakanjem na vrnitev gre v pavzo, si to zapomni; ob naslednjem nadaljevanju
/// počisti čakanje in enkrat sproži trenutni onReturn.
private fun DisposableEffectScope.observeReturn(
    owner: LifecycleOwner,
    awaitingReturn: MutableState<Boolean>,
    onReturn: State<() -> Job>
): DisposableEffectResult {
    // This is local to each effect, so a re-keyed effect starts without a recorded pause.
    var paused = false
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> if (awaitingReturn.value) paused = true
            Lifecycle.Event.ON_RESUME -> {
                // An ON_RESUME without a pause seen while awaiting never fires. This includes the
                // events replayed to a new observer when the owner is already resumed.
                if (awaitingReturn.value && paused) {
                    paused = false
                    // The flag is cleared before the callback runs, so one return triggers
                    // onReturn only once.
                    awaitingReturn.value = false
                    // The latest onReturn is read when the event arrives, and the Job it returns
                    // is not kept.
                    onReturn.value.invoke()
                }
            }
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

// === 2. Predogledi ponudb ==================================================================

/// Vnaprej naloži predoglede PDF-jev aktivnih paketov; če nalaganje paketov ne uspe, je seznam prazen.
suspend fun prefetchOfferPreviews(context: Context) {
    val packages = runCatching {
        val text = Api.request("/packages", "GET", null).decodeToString()
        // Decoding "{}" as a list throws, so a blank body ends in the empty list.
        if (text.isBlank()) Api.json.decodeFromString<List<PackageItem>>("{}")
        else Api.json.decodeFromString<List<PackageItem>>(text)
    }.getOrNull() ?: emptyList()
    PdfThumbnailCache.prefetch(context, packages.filter { it.isActive }.map { OfferPdf(it, null).previewUrls })
}

/**
 * Midnight of that date in the device's zone, so the instant shifts with the zone.
 */
internal fun LocalDate.toPricingInstant(): Instant =
    atStartOfDay(ZoneId.systemDefault()).toInstant()

@Composable
internal fun BookingStepHeader(num: Int, title: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The step count is fixed at 3.
        Eyebrow("Korak $num od 3"); Text(title, style = T.title2)
    }
}

@Composable
internal fun BookingChosenDate(date: LocalDate?) {
    if (date == null) return
    Column(Modifier.fillMaxWidth().background(AppTheme.accent.copy(alpha = 0.1f), AppTheme.cardShape)
        .border(1.dp, AppTheme.accent.copy(alpha = 0.4f), AppTheme.cardShape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("Izbrani termin", color = AppTheme.mist, style = T.caption2)
        Text(SL.longDate(date), style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
    }
}
