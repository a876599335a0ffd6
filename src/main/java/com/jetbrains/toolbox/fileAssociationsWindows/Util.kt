/*
 * Helpers for finding a channel's ProgID extension and building ProgID strings.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.Channel

/**
 * Returns the first matching extension, or null when the channel has none.
 */
val Channel.windowsProgIdChannelExtension: WindowsProgIdChannelExtension?
  get() = this.extensions.filterIsInstance<WindowsProgIdChannelExtension>().firstOrNull()

/**
 * For channelId "c1" this gives "Toolbox.<appType>.c1", with appType rendered through toString.
 */
fun generateProgId(appType: ApplicationType, channelId: String): String {
  return "Toolbox.$appType.$channelId"
}
