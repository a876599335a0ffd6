/*
 * Converts a plugin's account to and from one string for kotlinx.serialization; the plugin's auth
 * interface makes and reads that string, so the stored form is whatever the plugin chooses.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Stores a plugin's account as the string that the plugin itself makes of it.
 */
class AuthManagerConfigurationSerializer<A : Account>(
    pluginId: PluginId,
    private val pluginAuthInterface: PluginAuthInterface<A, *>,
) : KSerializer<A> {
    /**
     * The serial name is the plugin id plus ".account", and the STRING kind makes encoders write a
     * plain string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("${pluginId.id}.account", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: A) = encoder.encodeString(pluginAuthInterface.serialize(value))

    override fun deserialize(decoder: Decoder): A = pluginAuthInterface.deserialize(decoder.decodeString())
}
