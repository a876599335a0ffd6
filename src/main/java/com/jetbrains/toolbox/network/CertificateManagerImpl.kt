/*
 * Builds a fresh TLS socket factory and trust manager on every currentContext call, from one
 * in-memory key store that merges three sources. Certificates the user is asked about wait in a
 * pending map, keyed by SHA-256 fingerprint, until acceptCertificate removes them. An accepted
 * certificate is appended as PEM to cacertsFile, and then certificatesChanged fires so that
 * callers can build a new context. The mutex guards both the pending map and the file appends.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SettingsManager
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Trusts the JDK's default authorities, the keystore named in the network settings and the
 * certificates the user accepted, which are kept as PEM in [cacertsFile]. A certificate that fails
 * the check is queued as a prompt on [untrustedCertificateHandler].
 */
class CertificateManagerImpl(
    private val settingsManager: SettingsManager,
    private val cacertsFile: Path,
    private val untrustedCertificateHandler: UntrustedCertificateHandler,
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
) : CertificateManager {
    /**
     * With one spare buffer slot, an emit does not wait for a collector that is still handling the
     * previous signal.
     */
    private val _certificatesChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    override val certificatesChanged: SharedFlow<Unit> = _certificatesChanged.asSharedFlow()

    private val lock = Mutex()
    /**
     * Keyed by fingerprint, so the same certificate failing again while unanswered raises no
     * second prompt.
     */
    private val pending = mutableMapOf<String, X509Certificate>()

    /**
     * Each call reads the settings and the accepted file anew, so changes show up only in contexts
     * created afterwards.
     */
    override fun currentContext(): CertificateManagerContext {
        // Loading with a null stream yields an empty store.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        // A null store makes the factory use the JDK defaults, and their issuers are copied in as
        // default-0, default-1, and so on.
        defaultTrustManager(null).acceptedIssuers.forEachIndexed { i, it -> keyStore.setCertificateEntry("default-$i", it) }
        settingsManager.settings.value.network.keystore?.let { settings ->
            try {
                val userStore = KeyStore.getInstance(KeyStore.getDefaultType())
                // A missing file or a wrong password is caught below; entries already added stay
                // in the store.
                java.io.File(settings.location).inputStream().use { userStore.load(it, settings.password.toCharArray()) }
                // Only certificates are copied, and the keystore- prefix keeps these aliases apart
                // from the default- and accepted- ones.
                userStore.aliases().toList().forEach { alias ->
                    userStore.getCertificate(alias)?.let { keyStore.setCertificateEntry("keystore-$alias", it) }
                }
            } catch (e: Exception) {
                Logger.warn(e, "Failed to load the keystore ${settings.location}")
            }
        }
        acceptedCertificates().forEachIndexed { i, it -> keyStore.setCertificateEntry("accepted-$i", it) }
        val trustManager = CustomTrustManager(defaultTrustManager(keyStore), this)
        // No key managers are given, so no client certificate is offered.
        val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        return CertificateManagerContext(sslContext.socketFactory, trustManager)
    }

    /** Records a certificate that failed the check and asks the user about it. */
    suspend fun addPendingCertificate(certificate: X509Certificate) {
        // One met while prompts are off waits for no answer, so that the next prompt asks about it.
        if (!untrustedCertificateHandler.certificatePromptsEnabled) return
        // Formatted as colon-separated hex, and used as both the map key and the prompt id.
        val id = certificate.sha256Fingerprint()
        // put returns the previous value, so only the first of two concurrent calls for one
        // certificate prompts.
        val isNew = lock.withLock { pending.put(id, certificate) == null }
        if (isNew) {
            untrustedCertificateHandler.addPrompt(
                CertificateTrustRequest(
                    id = id,
                    subject = certificate.subjectX500Principal.name,
                    issuer = certificate.issuerX500Principal.name,
                    validFrom = certificate.notBefore.toString(),
                    validTo = certificate.notAfter.toString(),
                    sha256fingerprint = id,
                )
            )
        }
    }

    /** Stores the user's answer for a pending certificate; an accepted one is trusted from then on. */
    suspend fun acceptCertificate(id: String, accept: Boolean) {
        // Removing the entry under the lock lets only one answer per id take effect; an unknown id
        // does nothing.
        val certificate = lock.withLock { pending.remove(id) } ?: return
        // A rejected certificate is simply dropped, so a later failure prompts again.
        if (!accept) return
        lock.withLock {
            cacertsFile.parent?.let { fileSystem.createDirectories(it) }
            // The MIME encoder wraps the Base64 text at 64 characters per line, which gives
            // standard PEM blocks that generateCertificates can read back in sequence.
            val pem = "-----BEGIN CERTIFICATE-----\n" +
                Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded) +
                "\n-----END CERTIFICATE-----\n"
            // Appending keeps the certificates that were accepted earlier.
            fileSystem.appendingSink(cacertsFile).use { sink ->
                okio.Buffer().writeUtf8(pem).let { sink.write(it, it.size) }
            }
        }
        // Emitted after the lock is released.
        _certificatesChanged.emit(Unit)
    }

    internal fun acceptedCertificates(): List<X509Certificate> = try {
        // Any parse error drops the whole file to an empty list.
        if (!fileSystem.exists(cacertsFile)) emptyList()
        else fileSystem.read(cacertsFile) { CertificateFactory.getInstance("X.509").generateCertificates(inputStream()) }
            .filterIsInstance<X509Certificate>()
    } catch (e: Exception) {
        Logger.warn(e, "Failed to read accepted certificates from $cacertsFile")
        emptyList()
    }

    /**
     * Takes the first X509TrustManager from the factory.
     */
    private fun defaultTrustManager(keyStore: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
}

/**
 * Each byte becomes two upper-case hex digits, for example 0x0A, 0xFF gives "0A:FF", so a 32-byte
 * digest gives 95 characters.
 */
internal fun X509Certificate.sha256Fingerprint(): String =
    MessageDigest.getInstance("SHA-256").digest(encoded).joinToString(":") { "%02X".format(it) }
