/*
 * Shows one marketing event's files on two tabs: the uploaded material, and the edited videos
 * waiting for review. It also holds the event's list row and a label/value helper. The screen
 * keeps the tab index, one list per tab and an error in remembered state. A LaunchedEffect keyed
 * on the tab and on the event's completed-upload count reloads that state through
 * MarketingEventScreenLoader, while MarketingEventContent renders from the same state objects.
 * loadMarketingFiles builds the endpoint from the tab, fills the matching list, and then clears or
 * sets the error.
 */
package si.brarovel.app.features.marketing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/** Datoteke dogodka; [review] odpre zavihek »Za pregled«. */
@Composable
fun MarketingEventScreen(event: MarketingEvent, review: Boolean = false) {
    val scope = rememberCoroutineScope()
    // Index 1 is the review tab and 0 is the file list. The review argument sets only the starting
    // tab.
    val tabState = remember { mutableIntStateOf(if (review) 1 else 0) }
    // Each tab has its own list, and null means not loaded yet, which is distinct from an empty
    // list.
    val montazeState = remember { mutableStateOf<List<MarketingFile>?>(null) }
    val filesState = remember { mutableStateOf<List<MarketingFile>?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val inReview = tabState.intValue == 1
    // This event's completed-upload count, read only to serve as an effect key.
    val uploaded = MarketingUploadCenter.completed[event.id]

    // Loads again on a tab switch and after every finished upload, so new files show up.
    LaunchedEffect(inReview, uploaded) {
        MarketingEventScreenLoader(inReview, event, montazeState, filesState, errorState).load()
    }
    // The content object is rebuilt only when the event or the tab changes. It holds the same
    // state objects, so a reload shows up without building it again.
    val content = remember(event, inReview) {
        MarketingEventContent(event, inReview, montazeState, tabState, errorState, filesState, scope)
    }
    PageScroll { with(content) { invoke() } }
}

/** Naloži seznam datotek za odprt zavihek: posnetke ali zmontirane videe za pregled. */
internal suspend fun loadMarketingFiles(
    review: Boolean,
    event: MarketingEvent,
    montaze: MutableState<List<MarketingFile>?>,
    files: MutableState<List<MarketingFile>?>,
    error: MutableState<String?>,
) {
    try {
        // The path is "/bookings/<id>/marketing". For review, "?vrsta=" plus
        // MARKETING_VRSTA_MONTAZA is appended to ask only for edited videos.
        val path = "/bookings/${event.id}/marketing" + if (review) "?vrsta=$MARKETING_VRSTA_MONTAZA" else ""
        val list = Api.get<List<MarketingFile>>(path)
        // Only the list for the requested tab is replaced; the other keeps its value.
        if (review) montaze.value = list else files.value = list
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage
    }
}

/** Vrstica seznama: dogodek z gradivom in gumb za nalaganje; [onUploaded] ob vsaki naloženi datoteki. */
@Composable
internal fun MarketingEventRow(event: MarketingEvent, onUploaded: () -> Unit) {
    val nav = LocalNav.current
    val uploaded = MarketingUploadCenter.completed[event.id]
    // Captures the count from the first composition. onUploaded then fires only once the count
    // differs from that first value, so the initial composition does not trigger a refresh.
    val before = remember { uploaded }
    LaunchedEffect(uploaded) { if (uploaded != before) onUploaded() }
    Column(
        Modifier
            .clip(AppTheme.cardShape)
            .clickable { nav.push(event.clientName) { MarketingEventRowContent(event).invoke() } }
            .brarovelCard(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Null parts (date, type label, venue) are dropped before joining.
        Eyebrow(listOfNotNull(SL.date(event.eventDate), event.eventType.label, event.venue).joinToString(" · "))
        Text(event.clientName, style = T.headline)
        Text(
            "Videi: ${event.videoCount} · Slike: ${event.imageCount}" +
                if (event.montazaCakaCount > 0) " · za pregled: ${event.montazaCakaCount}" else "",
            style = T.caption, color = AppTheme.mist,
        )
        MarketingUploadButton(event.id)
        MarketingUploadStatus(event.id)
    }
}

/** Oznaka in vrednost; brez vrednosti se ne pokaže. */
@Composable
internal fun Fact(label: String, value: String?, modifier: Modifier = Modifier) {
    // A null, empty or whitespace-only value renders nothing, not even the label.
    if (value.isNullOrBlank()) return
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Eyebrow(label)
        Text(value, style = T.subheadline)
    }
}
