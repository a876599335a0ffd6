/*
 * Adds the IntelliJ channel and tool extension classes to kotlinx.serialization's polymorphic
 * modules, so that ChannelExtension and ToolExtension values can be encoded and decoded as these
 * IntelliJ subclasses.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder
import kotlinx.serialization.modules.subclass

class IntelliJExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        builder.subclass(IntelliJChannelExtension.serializer())
    }

    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(IntelliJToolExtension.serializer())
    }
}
