/*
 * Converts Docker CLI JSON shapes into model types: an env string list into a map, a
 * "port/protocol" string into a CliExposedPort, and a Ports object with nullable values into
 * lists. PortBindingsSerializer reuses ExposedPortAsStringSerializer for its keys, so map keys
 * take the same string form in both directions.
 */
package com.jetbrains.toolbox.docker.cli.output

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Docker's environment list, "KEY=VALUE" strings, as a map; a null list is an empty map.
 */
object MapSerializerAsEnvList : KSerializer<Map<String, String>> {
    private val listSerializer = ListSerializer(String.serializer())

    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun serialize(encoder: Encoder, value: Map<String, String>) =
        listSerializer.serialize(encoder, value.map { (name, v) -> "$name=$v" })

    /**
     * Each entry splits at its first '=', so A=b=c gives A to b=c, and an entry without '=' maps
     * its whole text to an empty value; for duplicate names the last entry wins.
     */
    override fun deserialize(decoder: Decoder): Map<String, String> =
        listSerializer.deserialize(decoder).associate { it.substringBefore('=') to it.substringAfter('=', "") }
}

/**
 * An exposed port in Docker's form, such as "80/tcp".
 */
object ExposedPortAsStringSerializer : KSerializer<CliExposedPort> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("CliExposedPort", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: CliExposedPort) = encoder.encodeString("${value.port}/${value.protocol}")

    override fun deserialize(decoder: Decoder): CliExposedPort {
        val text = decoder.decodeString()
        // A string without a slash, such as 8080, reads as port 8080 over tcp; text before the
        // slash that isn't a number throws.
        return CliExposedPort(text.substringBefore('/').toInt(), text.substringAfter('/', "tcp"))
    }
}

/**
 * Docker's Ports of a container, where an exposed port that isn't published has null bindings;
 * those read as an empty list.
 */
object PortBindingsSerializer : KSerializer<Map<CliExposedPort, List<CliBinding>>> {
    private val mapSerializer = MapSerializer(ExposedPortAsStringSerializer, ListSerializer(CliBinding.serializer()).nullable)

    override val descriptor: SerialDescriptor = mapSerializer.descriptor

    override fun serialize(encoder: Encoder, value: Map<CliExposedPort, List<CliBinding>>) = mapSerializer.serialize(encoder, value)

    /**
     * Serializing writes an empty list as an empty array rather than null, so a round trip turns
     * null bindings into [].
     */
    override fun deserialize(decoder: Decoder): Map<CliExposedPort, List<CliBinding>> =
        mapSerializer.deserialize(decoder).mapValues { it.value.orEmpty() }
}
