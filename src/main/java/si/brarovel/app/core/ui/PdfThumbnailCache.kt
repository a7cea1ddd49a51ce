package si.brarovel.app.core.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import si.brarovel.app.core.api.Api
import java.io.File
import java.security.MessageDigest

/**
 * Predpomnilnik prvih strani PDF-jev (spomin in disk). En mutex velja za
 * vse klice, da sočasni zahtevki ne podvajajo dela.
 */
object PdfThumbnailCache {
    private val memory = mutableMapOf<String, ByteArray>()
    private val lock = Mutex()

    private fun file(context: Context, key: String): File {
        // Hashing gives every key a fixed 64-character hex filename, whatever characters the URL
        // contains.
        val hex = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "ponudbe").apply { mkdirs() }, "$hex.jpg")
    }

    /**
     * Vrne JPEG prve strani (spomin -> disk -> prenos, v tem vrstnem redu).
     * Kandidati se prenašajo zaporedno, dokler eden ne uspe.
     */
    suspend fun thumbnail(context: Context, urls: List<String>): ByteArray? {
        // Only the first URL is the cache key, so lists sharing a first URL share one entry. An
        // empty list returns null.
        val key = urls.firstOrNull() ?: return null
        memory[key]?.let { return it }
        lock.withLock {
            // Dvojni preizkus pod ključavnico: drugi klic je medtem mogoče že
            // napisal datoteko ali pomnilnik.
            memory[key]?.let { return it }
            val out = file(context, key)
            if (out.exists()) {
                val onDisk = withContext(Dispatchers.IO) { out.readBytes() }
                memory[key] = onDisk
                return onDisk
            }
            for (url in urls) {
                // A failed download or render moves on to the next URL. If all fail, nothing is
                // cached, so a later call tries again.
                val data = runCatching { Api.download(url) }.getOrNull() ?: continue
                val jpeg = PdfTools.firstPageJpeg(context, data) ?: continue
                memory[key] = jpeg
                // A failed disk write is ignored because the memory copy still serves this
                // process.
                withContext(Dispatchers.IO) { runCatching { out.writeBytes(jpeg) } }
                return jpeg
            }
            return null
        }
    }

    /** Zaporedno napolni predpomnilnik za dan nabor dokumentov. */
    suspend fun prefetch(context: Context, groups: List<List<String>>) {
        for (urls in groups) thumbnail(context, urls)
    }
}
