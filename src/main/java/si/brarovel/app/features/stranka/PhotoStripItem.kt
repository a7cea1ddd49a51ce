package si.brarovel.app.features.stranka

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Vodoravni trak fotografij dogodka. */
@Composable
fun PhotoStrip(urls: List<String>) {
    // An empty list draws nothing, so no blank row takes up space.
    if (urls.isEmpty()) return
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Each photo is 180 dp wide at 4:3, which makes it 135 dp tall.
        items(urls) { url ->
            RemotePhoto(
                url = url,
                aspectRatio = 4f / 3f,
                modifier = Modifier
                    .width(180.dp)
                    .clip(RoundedCornerShape(10.dp)),
            )
        }
    }
}
