/*
 * Keeps string values in one encrypted preferences file that init opens once and get and set then
 * share, so init must run before either; otherwise the lateinit prefs throws on first use.
 */
package si.brarovel.app.core.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Values live in Keystore-encrypted prefs, not plain SharedPreferences. */
object SecureStore {
    private const val FILE = "si.brarovel.app.secure"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // An unreadable file (e.g. after a key loss) is wiped and recreated.
        prefs = try {
            open(context)
        } catch (e: Exception) {
            // All stored values are lost here, and if this second open also fails its exception
            // leaves init.
            context.deleteSharedPreferences(FILE)
            open(context)
        }
    }

    private fun open(context: Context): SharedPreferences {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            context,
            FILE,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun get(key: String): String? = prefs.getString(key, null)

    fun set(key: String, value: String?) {
        // A null value removes the key, so a later get returns null; apply writes to disk
        // asynchronously.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
