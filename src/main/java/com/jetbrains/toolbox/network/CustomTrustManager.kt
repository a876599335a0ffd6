package com.jetbrains.toolbox.network

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.runBlocking

/**
 * Custom trust manager ensuring that certificates that we don't trust yet but might in the future.
 * This is needed to support feature where we can ask the user to add certificates in case something blows up.
 */
internal class CustomTrustManager(private val trustManager: X509TrustManager, private val certificateManager: CertificateManagerImpl) : X509TrustManager {

    /**
     * A failed default check still fails the connection, but first each unknown certificate in the
     * chain is recorded as pending.
     */
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        try {
            trustManager.checkServerTrusted(chain, authType)
        } catch (ce: CertificateException) {
            // A session made before the user accepted the certificate trusts it too.
            if (chain?.firstOrNull() in certificateManager.acceptedCertificates()) return
            // check if this is a certificate that we trust by default
            chain?.forEach {
                if (!isKnownCertificate(it)) {
                    // runBlocking holds the handshake thread until the pending certificate is
                    // recorded.
                    runBlocking { certificateManager.addPendingCertificate(it) }
                }
            }

            // Rethrowing the original exception keeps the untrusted connection rejected.
            throw ce
        }
    }

    /**
     * This is true only when the certificate equals one of the wrapped manager's accepted issuers.
     */
    fun isKnownCertificate(certificate: X509Certificate): Boolean {
        return trustManager.acceptedIssuers.contains(certificate)
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        throw UnsupportedOperationException("Client certificates are unsupported")
    }

    /**
     * Always empty, so no issuer list is offered to peers.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // no accepted issuers are exposed
        return arrayOf()
    }
}
