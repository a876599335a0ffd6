/*
 * Bundles an SSLSocketFactory with an X509TrustManager; as a data class, equality compares both.
 */
package com.jetbrains.toolbox.network

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

data class CertificateManagerContext(
    val socketFactory: SSLSocketFactory,
    val trustManager: X509TrustManager
)
