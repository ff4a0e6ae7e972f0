// Stands in for the device's Android Keystore ("AndroidKeyStore" JCA provider), which Robolectric lacks:
// AES keys made from a KeyGenParameterSpec and kept by alias in this process. The host calls install().
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1", "stand-in for the device's Android Keystore") {
    init {
        putService(Svc(this, "KeyStore", NAME, Store::class.java.name) { Store() })
        putService(Svc(this, "KeyGenerator", "AES", AesGenerator::class.java.name) { AesGenerator() })
    }

    private class Svc(p: Provider, type: String, algorithm: String, className: String, val make: () -> Any) :
        Provider.Service(p, type, algorithm, className, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    /** The keys of this process, by alias; nothing is written to disk. */
    private class Store : KeyStoreSpi() {
        /**
         * Ignores any stream or password, while the Android Keystore throws
         * IllegalArgumentException for either unless it is null.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Null here, while the Android Keystore gives the date the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing a key throws here, while the Android Keystore takes secret keys given through
         * setEntry with KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the AndroidKeyStore KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the AndroidKeyStore KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the Android Keystore cannot be exported")
    }

    /** Makes a random AES key of the spec's size and keeps it under the spec's alias. */
    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            val bits = s.keySize
            require(bits == 128 || bits == 192 || bits == 256) { "AES key size $bits" }
            // The key is a plain SecretKeySpec whose getEncoded() gives the raw key bytes, while
            // Android Keystore keys never expose their material; the spec's purposes, block modes
            // and paddings are not enforced here.
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            keys[s.keystoreAlias] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider as the device does at boot; a second call does nothing. */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
