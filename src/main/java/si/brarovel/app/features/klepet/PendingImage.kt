package si.brarovel.app.features.klepet

import androidx.compose.ui.graphics.ImageBitmap
import si.brarovel.app.core.chat.ChatAttachment

/** A locally picked photo while it is shown and uploading. */
internal data class PendingImage(
    val id: String,
    val thumbnail: ImageBitmap,
    val attachment: ChatAttachment? = null,
    val failed: Boolean = false,
)
