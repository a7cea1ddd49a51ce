package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable

/** Priloga sporočila; širina in višina sta neobvezni. */
@Serializable
data class ChatAttachment(
    val id: String,
    val url: String,
    val mimeType: String,
    val sizeBytes: Int,
    val width: Int? = null,
    val height: Int? = null,
)
