package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Certificates are stored as PEM strings through X509CertificateSerializer.
 * pluginVendorCertificates may be null, but organizationCertificates may not.
 */
@Serializable
data class OrganizationSignatureManifest(
    val domain: String,
    val pluginVendorCertificates: List<@Serializable(with = X509CertificateSerializer::class) X509Certificate>?,
    val organizationCertificates: List<@Serializable(with = X509CertificateSerializer::class) X509Certificate>,
    val expirationDateTime: Instant
)
