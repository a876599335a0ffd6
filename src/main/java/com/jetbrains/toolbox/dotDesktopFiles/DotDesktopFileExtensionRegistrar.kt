/*
 * Adds the dotDesktop channel extension to a polymorphic serialization module, so ChannelExtension
 * values of this subtype can be encoded and decoded by their serial name.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class DotDesktopFileExtensionRegistrar : ExtensionRegistrar {
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        builder.subclass(
            DotDesktopFileChannelExtension::class,
            DotDesktopFileChannelExtension.serializer()
        )
    }
}
