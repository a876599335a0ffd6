package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import java.util.UUID

/**
 * Gives a channel its progId once; later configurations keep it, so the registry entries stay
 * under one id.
 */
class WindowsProgIdGenerator : UniversalToolConfigurator() {
  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    val channel = toolInstance.channel
    if (channel.windowsProgIdChannelExtension != null) return toolInstance
    val progId = generateProgId(toolInstance.tool.toolId, UUID.randomUUID().toString())
    return toolInstance.copy(channel = channel.copy(extensions = channel.extensions + WindowsProgIdChannelExtension(progId)))
  }
}
