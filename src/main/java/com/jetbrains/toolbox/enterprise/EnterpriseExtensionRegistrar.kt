/*
 * Adds the enterprise channel and tool extension types to polymorphic serialization modules so
 * they can be encoded and decoded.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.modules.PolymorphicModuleBuilder

class EnterpriseExtensionRegistrar : ExtensionRegistrar {
  /**
   * Each subclass is paired with its generated serializer; an unregistered subtype could not be
   * decoded polymorphically.
   */
  override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
    builder.subclass(EnterpriseChannelExtension::class, EnterpriseChannelExtension.serializer())
  }

  override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
    builder.subclass(EnterpriseToolExtension::class, EnterpriseToolExtension.serializer())
  }
}
