/*
 * Wraps a content URI so that invoking it with a coroutine scope returns ChatImage.prepare's
 * result for that context and URI.
 */
package si.brarovel.app.features.klepet

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class PickerPreparedImage(
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> ChatImage.Prepared {
    override suspend fun invoke(scope: CoroutineScope): ChatImage.Prepared = ChatImage.prepare(this.context, this.uri)
}
