package com.jetbrains.toolbox.feed

import java.io.FilterInputStream
import java.io.InputStream
import java.security.SignatureException
import java.security.cert.X509Certificate
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder

/**
 * Reads signed data (CMS signed data with the content inside) and checks that every signature
 * matches the content and the certificate that the data carries.
 */
class SignatureManager {

    /**
     * What the consumer made of the content, and the certificates of its signers.
     */
    data class ResultWithCerts<T>(val result: T, val certificates: List<X509Certificate>)

    /**
     * Hands the signed content to [consume], then verifies the signatures over all of it.
     * @throws SignatureException when the data has no signer or a signature doesn't match
     */
    fun <T> consumeAndVerify(signedInputStream: InputStream, consume: (InputStream) -> T): ResultWithCerts<T> {
        val parser = CMSSignedDataParser(JcaDigestCalculatorProviderBuilder().build(), signedInputStream)
        val content = parser.signedContent ?: throw SignatureException("Signed data has no content")
        // The consumer may close its stream before the end; the rest is still read for the digest.
        val result = consume(object : FilterInputStream(content.contentStream) {
            override fun close() = Unit
        })
        content.drain()

        val signers = parser.signerInfos.signers
        if (signers.isEmpty()) throw SignatureException("Data is not signed")
        val certificates = signers.map { signer ->
            @Suppress("UNCHECKED_CAST")
            val holder = (parser.certificates.getMatches(signer.sid) as Collection<X509CertificateHolder>).firstOrNull()
                ?: throw SignatureException("No certificate for signer ${signer.sid}")
            if (!signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
                throw SignatureException("Signature of ${holder.subject} doesn't match the data")
            }
            JcaX509CertificateConverter().getCertificate(holder)
        }
        return ResultWithCerts(result, certificates)
    }
}
