/*
 * Shows PDF documents in Compose: a first-page thumbnail, a zoomable list of rendered pages, and a
 * full-screen sheet that loads, displays and shares a document. The sheet calls the caller's load
 * function once, then passes the bytes to the pages viewer, which has PdfTools render them into
 * bitmaps. The thumbnail gets its image bytes from PdfThumbnailCache instead. downloadFirstPdf
 * picks the first URL whose content really is a PDF, for callers that have several candidate
 * links.
 */
package si.brarovel.app.core.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.ApiException
import si.brarovel.app.core.api.userMessage

/**
 * The thumbnail: the first page of the first document, taken from
 * [PdfThumbnailCache]. Shows a placeholder icon when no preview
 * can be made, and a spinner while loading.
 */
@Composable
fun PdfFirstPage(urls: List<String>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val url = urls.firstOrNull()
    // State is keyed on the first URL only, so a new list with the same first URL keeps the
    // current bitmap and does not reload. The whole list still goes to the cache.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    LaunchedEffect(url) {
        val bytes = PdfThumbnailCache.thumbnail(context, urls)
        // A null from the cache and bytes that BitmapFactory cannot decode both end as a null
        // bitmap, so both show the placeholder and not an endless spinner.
        val decoded = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (decoded != null) bitmap = decoded.asImageBitmap() else failed = true
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(0.7072136f)
            .clip(AppTheme.fieldShape)
            .background(AppTheme.night)
            .border(1.dp, AppTheme.hairline, AppTheme.fieldShape),
        contentAlignment = Alignment.Center,
    ) {
        val bmp = bitmap
        // A decoded bitmap wins over the failure flag, and the spinner shows only while neither is
        // set.
        when {
            bmp != null -> Image(
                bitmap = bmp,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            failed -> Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(Icons.Outlined.Description, null, Modifier.size(32.dp), tint = AppTheme.mist)
                Text("Predogled ni na voljo", color = AppTheme.mist, style = T.caption)
            }
            else -> CircularProgressIndicator(
                Modifier.size(24.dp), color = AppTheme.accent, strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * The pages viewer: the document's pages rendered by [PdfTools] in a
 * vertical list on a night background, with pinch zoom from 1x to 4x.
 */
@Composable
fun PdfPagesView(bytes: ByteArray, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // ByteArray does not override equals, so these keys compare the array by identity. A new array
    // with the same content is rendered again.
    var pages by remember(bytes) { mutableStateOf<List<ImageBitmap>?>(null) }
    var failed by remember(bytes) { mutableStateOf<String?>(null) }
    LaunchedEffect(bytes) {
        try {
            pages = PdfTools.renderPages(context, bytes).map { it.asImageBitmap() }
        } catch (e: Exception) {
            // The exception text is dropped, so the user sees one fixed message whatever made
            // rendering fail.
            failed = "Dokumenta ni bilo mogoče odpreti."
        }
    }
    // Zoom is not keyed on bytes, so the current zoom level carries over when a different document
    // is shown.
    var scale by remember { mutableFloatStateOf(1f) }
    // Pan and rotation are ignored, and each pinch multiplies the zoom, which is then clamped. At
    // scale 3 with zoomChange 2 the result is 6, which is clamped to 4. Pinching out at scale 1
    // stays at 1.
    val transformState = rememberTransformableState { zoomChange, _, _ ->
        scale = (scale * zoomChange).coerceIn(1f, 4f)
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AppTheme.night),
        contentAlignment = Alignment.Center,
    ) {
        val list = pages
        // An error is checked before the page list, so a failed render never falls through to the
        // spinner.
        when {
            failed != null -> Box(Modifier.padding(20.dp), contentAlignment = Alignment.TopStart) {
                // Delegated state properties cannot be smart-cast, so the null check above is
                // asserted again here.
                ErrorNote(failed!!)
            }
            list == null -> CircularProgressIndicator(
                Modifier.size(28.dp), color = AppTheme.accent, strokeWidth = 2.dp,
            )
            else -> LazyColumn(
                Modifier
                    .fillMaxSize()
                    .transformable(state = transformState)
                    .graphicsLayer(scaleX = scale, scaleY = scale),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                itemsIndexed(list) { _, bmp ->
                    Image(
                        bitmap = bmp,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth,
                    )
                }
            }
        }
    }
}

/**
 * The full-screen sheet with the title, back and the download action;
 * the caller supplies the document bytes through [load].
 */
@Composable
fun PdfSheet(
    title: String,
    fileName: String,
    onDismiss: () -> Unit,
    load: suspend () -> ByteArray,
) {
    val context = LocalContext.current
    var bytes by remember { mutableStateOf<ByteArray?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The Unit key runs load once while the sheet stays in composition. Passing a different load
    // lambda later does not start a new load.
    LaunchedEffect(Unit) {
        try {
            bytes = load()
        } catch (e: Exception) {
            // Every exception is turned into text through userMessage, and the sheet then shows
            // only that note.
            error = e.userMessage
        }
    }
    FullScreenSheet(
        title = title,
        onDismiss = onDismiss,
        topActions = {
            bytes?.let { data ->
                BarIcon(Icons.Outlined.Download, "Prenesi", AppTheme.accent) {
                    PdfTools.share(context, data, fileName)
                }
            }
        },
    ) {
        // As in the pages viewer, an error takes priority and the spinner shows only while nothing
        // has arrived yet.
        when {
            error != null -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                contentAlignment = Alignment.TopStart,
            ) { ErrorNote(error!!) }
            bytes == null -> LoadingScreen()
            else -> PdfPagesView(bytes!!)
        }
    }
}

/**
 * Downloads the URLs in order and returns the first one whose content
 * starts with the `%PDF` header; throws the last download error, or a
 * server error when none of them is a PDF.
 */
internal suspend fun downloadFirstPdf(urls: List<String>): ByteArray {
    // Holds only exceptions. A download that succeeds but is not a PDF leaves this unchanged.
    var last: Exception? = null
    for (url in urls) {
        try {
            val bytes = Api.download(url)
            // At least five bytes are needed, and the first four must read as the PDF header. If
            // the first URL throws and the second returns an HTML page, the loop ends and the
            // first URL's exception is thrown.
            if (bytes.size > 4 && bytes.copyOfRange(0, 4).decodeToString() == "%PDF") return bytes
        } catch (e: Exception) {
            last = e
        }
    }
    // An empty list, or one where every download succeeded without being a PDF, ends with the
    // server error carrying the fixed message.
    throw last ?: ApiException.Server("Ponudbe ni bilo mogoče odpreti.")
}
