package com.jetbrains.toolbox.network

import kotlinx.coroutines.flow.SharedFlow

/**
 * Collectors of certificatesChanged should call currentContext again to pick up new certificates.
 */
interface CertificateManager {

    /**
     * Flow of certificates changed both when certificates are added/removed
     */
    val certificatesChanged: SharedFlow<Unit>

    /**
     * Return the current context containing SSLSocketFactory & X509TrustManager with respect to User-defined
     * known and trusted certificates.
     */
    fun currentContext(): CertificateManagerContext
}
