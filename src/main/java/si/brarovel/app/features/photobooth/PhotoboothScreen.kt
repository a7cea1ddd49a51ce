/*
 * Loads the photobooth backgrounds from the API when the screen opens and again on
 * pull-to-refresh, sorts them by sortOrder and shows them as a two-column grid of image cards. The
 * shared state is backgrounds and error. load() writes both, and the layout reads them to choose
 * between a loading row, an empty state or the grid. Refreshable runs load() in its own coroutine
 * and keeps the refresh indicator on until load() returns or throws. Each card shows a cropped 3:2
 * image with placeholders, the name, and a badge for inactive backgrounds.
 */
package si.brarovel.app.features.photobooth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.SubcomposeAsyncImage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.PhotoboothBackground
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PageIntro
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/** Photobooth ozadja. */
@Composable
fun PhotoboothScreen() {
    // Null means nothing has loaded yet and drives the loading row. An empty list means a load
    // finished with no items.
    var backgrounds by remember { mutableStateOf<List<PhotoboothBackground>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    suspend fun load() {
        try {
            val bytes = Api.request("/photobooth/backgrounds/all", "GET", null)
            val raw = bytes.decodeToString()
            // A blank body is decoded as "[]", so an empty response yields an empty list instead
            // of a parse error. Kotlin's sortedBy is stable, so items with equal sortOrder keep
            // the server's order.
            backgrounds = (if (raw.isBlank()) Api.json.decodeFromString<List<PhotoboothBackground>>("[]")
                else Api.json.decodeFromString<List<PhotoboothBackground>>(raw))
                .sortedBy { it.sortOrder }
            // A successful refresh clears the message left by an earlier failure.
            error = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen does not land in the generic
            // handler and set an error message.
            throw e
        } catch (e: Exception) {
            error = e.userMessage
            // After a first failure the list is empty rather than null, so the loading row goes away
            // and only the error stays; a loaded list stays.
            if (backgrounds == null) backgrounds = emptyList()
        }
    }

    // The Unit key makes the first load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Refreshable(onRefresh = { load() }) {
        PageScroll(spacing = 16.dp) {
            PageIntro("Ozadja za photobooth ogledalo, med katerimi izbira par v vprašalniku.")
            error?.let { ErrorNote(it) }

            when (val list = backgrounds) {
                null -> {
                    // The spinner shows only while no error is set.
                    if (error == null) LoadingRow()
                }
                else -> if (list.isEmpty()) {
                    EmptyState("Ni ozadij.")
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // chunked(2) splits the list into rows of up to two. For example, 5 items
                        // give rows of 2, 2 and 1.
                        list.chunked(2).forEach { rowItems ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                rowItems.forEach { BackgroundCard(it, Modifier.weight(1f)) }
                                // A lone card in the last row shares the row with an equal-weight
                                // spacer, so it stays half width instead of stretching across.
                                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BackgroundCard(bg: PhotoboothBackground, modifier: Modifier) {
    Column(
        modifier = modifier.brarovelCard(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The loading and error slots fill the same 3:2 clipped box as the image, so the card
        // keeps its size in every state.
        SubcomposeAsyncImage(
            model = bg.imageURL,
            contentDescription = bg.name,
            contentScale = ContentScale.Crop,
            loading = { Box(Modifier.fillMaxSize().background(AppTheme.night)) },
            error = {
                Box(
                    Modifier.fillMaxSize().background(AppTheme.night),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Ni slike", style = T.caption, color = AppTheme.mist)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 2f)
                .clip(AppTheme.fieldShape)
                .background(AppTheme.night),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = bg.name,
                style = T.caption.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Inactive backgrounds stay in the list but are marked with a gray "Skrito" badge.
            if (!bg.isActive) Badge(text = "Skrito", tone = BadgeTone.Gray)
        }
    }
}

/** Pull-to-refresh wrapper. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Refreshable(onRefresh: suspend () -> Unit, content: @Composable () -> Unit) {
    // The scope is tied to this composition, so leaving the screen cancels a running refresh. The
    // finally block still resets the flag.
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                // The flag is set inside the coroutine and stays true for the whole of onRefresh,
                // which is what keeps the indicator visible.
                refreshing = true
                try { onRefresh() } finally { refreshing = false }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) { content() }
}
