/*
 * Encodes an X509Certificate as a single PEM string and parses it back, so certificate lists
 * appear as arrays of PEM text.
 */
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object X509CertificateSerializer : KSerializer<X509Certificate> {
    /**
     * Declaring a primitive STRING makes formats write each certificate as a plain string value.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("X509Certificate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: X509Certificate) =
        encoder.encodeString(value.toPemString())

    /**
     * Malformed text surfaces as the certificate factory's exception.
     */
    override fun deserialize(decoder: Decoder): X509Certificate =
        decoder.decodeString().toCertificate()
}
