package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.tools.image.resolve

data class MarketplacePlugin(
  val id: String,
  override val xmlId: PluginId,
  override val name: String,
  override val description: String = "",
  val lastUpdateDate: Long,
  val icons: MarketplacePluginIcons?
) : AvailablePlugin {
  /**
   * A marketplace entry stands for a plugin offered for installation, which is not installed yet.
   */
  override val installed: Boolean
    get() = false
  /**
   * Plugins from the marketplace are never reported as built in.
   */
  override val builtIn: Boolean
    get() = false
  /**
   * Only the light icon is used. This is null when there are no icons or no light variant.
   */
  override val icon: ImageData?
    get() = icons?.light?.resolve()
}
