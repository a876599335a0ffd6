/*
 * Registers WindowsRegistrationChannelExtension as a polymorphic subclass of ChannelExtension,
 * together with its generated serializer, so that channel extension lists containing it can be
 * serialized and read back.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension

import kotlinx.serialization.modules.PolymorphicModuleBuilder

class WindowsRegistrationExtensionRegistrar : ExtensionRegistrar {

    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        with(builder) {
            subclass(
                WindowsRegistrationChannelExtension::class,
                WindowsRegistrationChannelExtension.serializer()
            )
        }
    }
}
