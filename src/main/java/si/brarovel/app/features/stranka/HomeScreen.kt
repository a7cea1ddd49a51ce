/*
 * Builds the scrolling home page from six stacked sections and opens a full-screen event page when
 * an event card is tapped. Only the selected event's key string is held in saveable state; the
 * page object is looked up again from Brand.eventPages on every recomposition. Event cards write
 * that key, and closing or booking from the sheet clears it, which removes the sheet from
 * composition. RemotePhoto and PhotoStrip are public helpers that show remote images cropped into
 * fixed-size frames. The sheet's content comes from EventPageContent, which is called inside a
 * scrolling page.
 */
package si.brarovel.app.features.stranka

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import si.brarovel.app.core.Brand
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.EmailLink
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PhoneLink
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SectionTitle
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.core.ui.openUri

/** Domača stran: hero, za kakšen dogodek, kaj vse naredimo, galerija,
 *  o ekipi, kontakt. */
@Composable
fun HomeScreen(onBook: () -> Unit) {
    // Stran dogodka shranjena po ključu (ne po objektu), da preživi
    // spremembe konfiguracije
    val selectedKey = rememberSaveable { mutableStateOf<String?>(null) }
    // The lookup runs on every recomposition. If the saved key matches no page, for example after
    // the page list changes, the result is null and no sheet is shown.
    val selectedEvent = Brand.eventPages
        .firstOrNull { it.eventType.raw == selectedKey.value }

    // The six sections are laid out top to bottom in call order, and the whole page scrolls as
    // one.
    PageScroll(topPadding = 36.dp) {
        HomeHero(onBook = onBook)
        // Only the raw string of the event type is stored, because that string is the key the
        // lookup on the line above compares against.
        HomeEventsSection { selectedKey.value = it.eventType.raw }
        HomeServicesSection()
        HomeGallerySection()
        HomeAboutSection()
        HomeContactSection()
    }

    // The sheet exists only while a key is selected. Clearing the key on close makes selectedEvent
    // null on the next recomposition, and the sheet leaves composition.
    selectedEvent?.let { page ->
        EventPageSheet(
            page = page,
            onClose = { selectedKey.value = null },
            onBook = {
                selectedKey.value = null
                onBook()
            },
        )
    }
}

/** Hero: pritegljiv naslov, podnaslov, CTA in fotografija ekipe. */
@Composable
private fun HomeHero(onBook: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Eyebrow("Prava zabava")
        // This copies the shared title style and only enlarges the size and line height for the
        // hero headline.
        Text("Nepozabna zabava za vaš dogodek", style = T.title.copy(fontSize = 30.sp, lineHeight = 36.sp))
        Text(
            "DJ, ozvočenje, osvetlitev, animacija in photobooth — " +
                "ekipa, ki poskrbi za vzdušje od aperitiva do zadnjega gosta.",
            color = AppTheme.mist, style = T.subheadline,
        )
        PrimaryButton("Rezerviraj svoj termin", onClick = onBook)
        // The caller's clip and border come before RemotePhoto's own fillMaxWidth, aspectRatio and
        // background. They therefore round the whole frame, including the placeholder background.
        RemotePhoto(
            Brand.teamPhoto, aspect = 1.5f,
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, AppTheme.hairline, RoundedCornerShape(16.dp))
                .semantics { contentDescription = "Ekipa Ritmo Sound na dogodku" },
        )
    }
}

/** „Za kakšen dogodek?" — vsaka kartica odpre stran dogodka. */
@Composable
private fun HomeEventsSection(onEventClick: (Brand.EventPage) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("Za kakšen dogodek?")
        // One card is built for each entry in Brand.eventPages, in list order.
        Brand.eventPages.forEach { page ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppTheme.cardShape)
                    .border(1.dp, AppTheme.hairline, AppTheme.cardShape)
                    .clickable { onEventClick(page) },
                contentAlignment = Alignment.TopStart,
            ) {
                // The photo sets the card's height, because its aspect 2f makes it twice as wide
                // as tall. The overlay Box below only matches that size.
                RemotePhoto(Brand.gallery(page.gallery, page.galleryCount, 1)[0], aspect = 2f)
                // Temen prelivni pas, da je napis čitljiv na poljubni fotografiji
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                0.5f to Color.Transparent,
                                1f to AppTheme.ink.copy(alpha = 0.9f),
                            ),
                        ),
                )
                // The text row is pinned to the bottom edge, so it sits on the darkest part of the
                // gradient.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // weight(1f) gives the text column all the width left over after the chevron.
                    // The chevron therefore stays at the right edge, and a long title is cut to
                    // one line with an ellipsis.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(page.name, style = T.title3)
                        Text(
                            page.title, color = AppTheme.mist,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.caption,
                        )
                    }
                    Icon(
                        Icons.Outlined.ChevronRight, contentDescription = null,
                        modifier = Modifier.size(20.dp), tint = AppTheme.accent,
                    )
                }
            }
        }
    }
}

/** „Kaj vse pripeljemo" — mreža kartic 2 v vrsto. */
@Composable
private fun HomeServicesSection() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("Kaj vse pripeljemo")
        // chunked(2) splits the services into rows of two. For five services the rows have sizes
        // 2, 2 and 1.
        Brand.services.chunked(2).forEach { row ->
            // Enotna višina kartic v vrsti: IntrinsicSize.Min na vrsti
            // + fillMaxHeight na vsaki kartici
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each card has weight 1f, so the two cards in a full row share the width equally.
                row.forEach { service ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .brarovelCard(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            service.icon, contentDescription = null,
                            modifier = Modifier.size(22.dp), tint = AppTheme.accent,
                        )
                        Text(service.title, style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
                        Text(service.description, color = AppTheme.mist, style = T.caption)
                    }
                }
                // A lone card in the last row is paired with an equal-weight spacer. It then keeps
                // half the width instead of stretching across the whole row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Galerija: vodoravni trak fotografij. */
@Composable
private fun HomeGallerySection() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("Galerija")
        // The two lists are joined with the first group before the second, and the strip shows
        // them in that order.
        PhotoStrip(Brand.gallery("dj", 15, 10) + Brand.gallery("zabave", 65, 12))
    }
}

/** „Ekipa" — osebna zgodba ekipe. */
@Composable
private fun HomeAboutSection() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("Ekipa RITMO SOUND")
        // Each paragraph becomes its own Text in the column's 12.dp rhythm, followed by the
        // closing line in the accent colour.
        Brand.About.paragraphs.forEach { s ->
            Text(s, color = AppTheme.mist, style = T.subheadline)
        }
        Text(
            "To ni le naše delo. To je naša strast in poslanstvo ustvarjati nepozabne trenutke.",
            color = AppTheme.accent,
            style = T.headline,
        )
    }
}

/** Kontakt s telefonsko številko, e-pošto in družbenimi omrežji. */
@Composable
private fun HomeContactSection() {
    // The context is read during composition and captured by the click lambdas below, because
    // composition locals cannot be read inside a click handler.
    val context = LocalContext.current
    Column(
        modifier = Modifier.brarovelCard(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Eyebrow("Kontakt")
        PhoneLink("040 000 000")
        EmailLink("info@ritmosound.example")
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair is destructured into a label and a URL. Tapping the label passes that URL
            // to openUri.
            listOf(
                "Instagram" to "https://www.instagram.com/ritmosound/",
                "Facebook" to "https://www.facebook.com/ritmosound/?locale=sl_SI",
                "YouTube" to "https://www.youtube.com/channel/UC0000000000000000000000",
            ).forEach { (name, url) ->
                Text(
                    name,
                    color = AppTheme.accent,
                    style = T.caption.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.clickable { context.openUri(url) },
                )
            }
        }
        Text(
            "Politika zasebnosti",
            color = AppTheme.mist, style = T.caption2,
            modifier = Modifier
                .padding(top = 8.dp)
                .clickable { context.openUri("${Brand.webURL}/zasebnost") },
        )
    }
}

// ── Orodja galerije ─────────────────────────────────────────────────────────

/** Fotografija z oddaljenega URL-ja v pravokotniku fiksnega razmerja. */
@Composable
fun RemotePhoto(url: String, aspect: Float = 1.5f, modifier: Modifier = Modifier) {
    // The frame's height is derived from the width and the aspect. At a width of 360.dp, aspect
    // 1.5f gives 240.dp. The background colour shows while the image loads, or wherever no image
    // is drawn.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(aspect)
            .background(AppTheme.nightSoft),
        contentAlignment = Alignment.TopStart,
    ) {
        // ContentScale.Crop fills the whole frame and trims whatever overflows, so photos of any
        // shape keep the frame's ratio.
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/** Vodoravni trak s fotografijami galerije. */
@Composable
fun PhotoStrip(urls: List<String>) {
    // The strip's 135.dp height equals the tile height, so the tiles fill it exactly.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(135.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each URL is used as its item key. LazyRow requires unique keys, so each URL may appear
        // only once in the list.
        items(urls, key = { it }) { url ->
            Box(
                modifier = Modifier
                    .size(width = 180.dp, height = 135.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, AppTheme.hairline, RoundedCornerShape(10.dp))
                    .background(AppTheme.nightSoft),
            ) {
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

// ── Stran posameznega dogodka ───────────────────────────────────────────────

/** Stran dogodka v celozaslonskem listu. */
@Composable
private fun EventPageSheet(page: Brand.EventPage, onClose: () -> Unit, onBook: () -> Unit) {
    // Dismissing the sheet calls onClose, which clears the selected key in HomeScreen.
    FullScreenSheet(title = page.name, onDismiss = onClose) {
        // The sheet's content scrolls on its own, with a smaller top padding than the home page
        // uses.
        PageScroll(topPadding = 24.dp) { EventPageContent(page, onBook) }
    }
}
