/*
 * Adds a lookup for a channel's first Windows registration extension, or null if it has none.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.tools.model.Channel

val Channel.windowsRegistrationExtension: WindowsRegistrationChannelExtension?
  get() = extensions.filterIsInstance<WindowsRegistrationChannelExtension>().firstOrNull()
