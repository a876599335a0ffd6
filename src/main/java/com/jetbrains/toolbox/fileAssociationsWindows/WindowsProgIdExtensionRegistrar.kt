/*
 * Adds the progId channel extension to polymorphic channel extension serialization.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Makes the progId extension serializable as a channel extension.
 */
class WindowsProgIdExtensionRegistrar : ExtensionRegistrar {
  override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
    // Without this entry, channels holding a progId extension could not be written or read; the
    // extension is stored under the name "windowsProgId".
    builder.subclass(WindowsProgIdChannelExtension::class, WindowsProgIdChannelExtension.serializer())
  }
}
