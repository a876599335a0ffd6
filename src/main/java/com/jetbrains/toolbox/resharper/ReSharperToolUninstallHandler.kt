package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.tinylog.kotlin.Logger

class ReSharperToolUninstallHandler(private val reSharperInstaller: ReSharperInstaller) : ToolUninstallHandler {

  override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
    val reSharperExtension =
      toolInstance.tool.reSharperExtension ?: return UninstallResult.NotSupported
    return try {
      val tool = createReSharperTool(
        extension = reSharperExtension,
        installedTool = toolInstance.tool,
        installationDirectory = toolInstance.channel.installationDirectory,
      )
      reSharperInstaller.uninstall(tool)
      UninstallResult.Success
    } catch (e: Exception) {
      Logger.error(e, "Failed to uninstall ReSharperTools")
      // Any exception becomes a process failure, and a null message is passed on as an empty
      // string.
      UninstallResult.UninstallerProcessFailure(e.message ?: "")
    }
  }
}
