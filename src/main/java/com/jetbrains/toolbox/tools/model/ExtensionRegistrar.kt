package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Both hooks default to no-ops, so implementers override only the serializer kinds they add.
 */
interface ExtensionRegistrar {
    fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        // Override to register custom channel serializers
    }

    fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        // Override to register custom tool serializers
    }
}
