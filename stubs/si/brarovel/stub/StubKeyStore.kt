// Stand-in for Android's "AndroidKeyStore" JCA provider (Robolectric has none), used by tests and
// the start; not part of the app.
package si.brarovel.stub

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * An in-memory provider named "AndroidKeyStore" with a `KeyStore` and an AES `KeyGenerator`: all
 * that androidx.security's MasterKey and Tink ask of it. The generator reads the alias and key size
 * from an `android.security.keystore.KeyGenParameterSpec` (by reflection, so this file needs no
 * Android classes) and stores the plain AES key under that alias; encryption with it then runs in
 * the JDK's own provider. Keys live as long as the JVM.
 */
object StubKeyStore {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: Key, val created: Date)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** Adds the provider JVM-wide; later calls do nothing. Call before the app touches SecureStore. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "In-memory AndroidKeyStore stand-in for tests") {
        init {
            putService(object : Service(this, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", GeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = GeneratorSpi()
            })
        }
    }

    private class GeneratorSpi : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            random?.let { this.random = it }
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            bits = keysize
            engineInit(random)
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            try {
                alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
                (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 }?.let { bits = it }
            } catch (e: ReflectiveOperationException) {
                throw InvalidAlgorithmParameterException("Not a KeyGenParameterSpec: ${spec.javaClass.name}", e)
            }
            engineInit(random)
        }

        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            alias?.let { entries[it] = Entry(key, Date()) }
            return key
        }
    }

    private class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = entries[alias]?.created

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, Date())
        }

        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?): Unit =
            throw KeyStoreException("Encoded keys are not supported")

        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?): Unit =
            throw KeyStoreException("Certificates are not supported")

        override fun engineDeleteEntry(alias: String?) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String?): Boolean = alias != null && entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String?): Boolean = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        // Like Android's keystore, a secret key is handed out without a password.
        override fun engineGetEntry(alias: String?, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            (entries[alias]?.key as? SecretKey)?.let { KeyStore.SecretKeyEntry(it) }
    }
}
