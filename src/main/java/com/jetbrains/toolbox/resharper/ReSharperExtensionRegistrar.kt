package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class ReSharperExtensionRegistrar : ExtensionRegistrar {
    /**
     * Without this registration, a serialized ToolExtension of this subclass cannot be decoded
     * polymorphically.
     */
    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<ToolExtension>) {
        builder.subclass(ReSharperToolExtension::class, ReSharperToolExtension.serializer())
    }
}
