/*
 * Registers the shell launcher extension types with kotlinx.serialization polymorphic modules.
 * This lets channel and tool extension lists encode and decode them by type.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder
import kotlinx.serialization.modules.subclass

internal class ShellLauncherExtensionRegistrar : ExtensionRegistrar {
    /**
     * Adds ShellLauncherChannelExtension as a concrete subclass of the ChannelExtension base.
     */
    override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
        builder.subclass(
            serializer = ShellLauncherChannelExtension.serializer()
        )
    }

    /**
     * Does the same for tool extensions, using ShellLauncherToolExtension.
     */
    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(
            serializer = ShellLauncherToolExtension.serializer()
        )
    }
}
