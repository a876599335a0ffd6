/*
 * With a context, installs its socket factory and trust manager for TLS. A null context leaves the
 * defaults, and a failure is logged, not thrown.
 */
package com.jetbrains.toolbox.network.util

import com.jetbrains.toolbox.network.CertificateManagerContext
import okhttp3.OkHttpClient
import org.tinylog.kotlin.Logger

fun OkHttpClient.Builder.setupTrustedCertificates(context: CertificateManagerContext?) = apply {
  try {
    context?.let {
      sslSocketFactory(it.socketFactory, it.trustManager)
    }
  } catch (t: Throwable) {
    Logger.error(t, "Failed to add trusted certificates")
  }
}
