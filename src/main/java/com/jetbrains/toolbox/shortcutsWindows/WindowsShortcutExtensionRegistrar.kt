/*
 * Adds WindowsShortcutChannelExtension to a polymorphic serializers module, so ChannelExtension
 * values of that subclass can be encoded and decoded under its "shortcut" serial name.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class WindowsShortcutExtensionRegistrar : ExtensionRegistrar {
  override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
    builder.subclass(WindowsShortcutChannelExtension::class, WindowsShortcutChannelExtension.serializer())
  }
}
