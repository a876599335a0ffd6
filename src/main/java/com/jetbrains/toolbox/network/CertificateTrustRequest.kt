/*
 * Carries a certificate's subject, issuer, validity dates and SHA-256 fingerprint as strings, plus
 * an id.
 */
package com.jetbrains.toolbox.network

data class CertificateTrustRequest(
    val id: String,
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validTo: String,
    val sha256fingerprint: String
)
