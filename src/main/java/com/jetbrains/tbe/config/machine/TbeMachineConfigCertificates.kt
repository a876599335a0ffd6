/*
 * Converts trust-store certificates between PEM text and X509Certificate objects. Saving writes
 * one certificate as PEM. Loading parses one PEM block, converts it through Bouncy Castle and
 * drops certificates outside their validity window. Any other parse or conversion failure becomes
 * an IllegalArgumentException that names the block index.
 */
package com.jetbrains.tbe.config.machine

import java.io.StringReader
import java.io.StringWriter
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate

import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

internal object TbeMachineConfigCertificates {
    fun saveCertificatePem(certificate: X509Certificate): String {
        val stringWriter = StringWriter()
        // use closes the writer, which flushes the PEM into the StringWriter before toString reads
        // it.
        JcaPEMWriter(stringWriter).use { writer ->
            writer.writeObject(certificate)
        }
        return stringWriter.toString()
    }

    /**
     * index only labels the error messages and plays no part in parsing.
     */
    fun loadCertificate(index: Int, pem: String): X509Certificate? {
        val certHolder = try {
            // readObject returns null when no PEM object is found, and a non-certificate object
            // fails the cast; both are reported as parse failures.
            PEMParser(StringReader(pem)).readObject() as X509CertificateHolder
        } catch (e: Exception) {
            // Only the first 40 characters of the input are quoted, which keeps the message short.
            throw IllegalArgumentException(
                "Failed to parse certificate block at index $index. ${e.message}. PEM encoded certificate is expected, but was: ${
                    pem.take(
                        40
                    )
                }", e
            )
        }

        val certificate = try {
            JcaX509CertificateConverter().getCertificate(certHolder)
        } catch (e: Exception) {
            throw IllegalArgumentException("Failed to load certificate at index $index. ${e.message}", e)
        }

        // Expired or not yet valid certificates are skipped rather than rejected
        return try {
            certificate.checkValidity()
            certificate
        } catch (e: CertificateExpiredException) {
            null
        } catch (e: CertificateNotYetValidException) {
            null
        } catch (e: Exception) {
            throw IllegalArgumentException("Certificate is no longer valid at index $index. ${e.message}", e)
        }
    }
}
