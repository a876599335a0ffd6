/*
 * Defines a serializable manifest with a domain, certificate lists and an expiry time, plus
 * helpers that convert certificates between PEM text and X509Certificate objects. Both certificate
 * lists are encoded through X509CertificateSerializer, which calls these helpers.
 */
@file:JvmName("OrganizationSignatureManifestKt")

package com.jetbrains.tbe.config.machine

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.StringWriter
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

@Serializable
data class OrganizationSignatureManifest(
    val domain: String,
    val pluginVendorCertificates: List<@Serializable(with = X509CertificateSerializer::class) X509Certificate>?,
    val organizationCertificates: List<@Serializable(with = X509CertificateSerializer::class) X509Certificate>,
    val expirationDateTime: Instant
)

/**
 * The string is encoded as UTF-8, Kotlin's default, before the X.509 factory parses it.
 */
fun String.toCertificate(): X509Certificate =
    ByteArrayInputStream(this.toByteArray()).toCertificate()

fun InputStream.toCertificate(): X509Certificate =
    CertificateFactory.getInstance("X.509").generateCertificate(this) as X509Certificate

/**
 * Flushing before close makes sure the PEM text reaches the StringWriter before it is read.
 */
fun X509Certificate.toPemString(): String {
    val writer = StringWriter()
    val jcaPEMWriter = JcaPEMWriter(writer)
    jcaPEMWriter.writeObject(this)
    jcaPEMWriter.flush()
    jcaPEMWriter.close()
    return writer.toString()
}
