package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads a tool's VM options in either server form: the provisionable options (each with its
 * provision mode; a mode this app doesn't know becomes UNKNOWN), or the older plain list of
 * options to add, which are added once.
 */
object VmOptionsV2Deserializer : KSerializer<VmOptionsV2> {
    override val descriptor: SerialDescriptor = VmOptionsV2.serializer().descriptor

    override fun deserialize(decoder: Decoder): VmOptionsV2 {
        val json = (decoder as? JsonDecoder)?.decodeJsonElement() as? JsonObject
            ?: return VmOptionsV2.serializer().deserialize(decoder)
        json["provisionableVmOptions"]?.let { options ->
            return VmOptionsV2(options.jsonArray.map { element ->
                val option = element.jsonObject
                val mode = option["provisionMode"]?.jsonPrimitive?.content
                EnterpriseVmOption(
                    rawOption = option.getValue("option").jsonPrimitive.content,
                    provisionMode = ProvisionMode.entries.firstOrNull { it.name == mode } ?: ProvisionMode.UNKNOWN,
                )
            })
        }
        val toAdd = json["vmOptionsToAdd"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
        return VmOptionsV2(toAdd.map { EnterpriseVmOption(it, ProvisionMode.ADD_ONCE) })
    }

    override fun serialize(encoder: Encoder, value: VmOptionsV2) = VmOptionsV2.serializer().serialize(encoder, value)
}
