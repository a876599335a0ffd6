/*
 * Deletes a JetBrains Client's leftover plugins, logs, config and system directories when that
 * tool is uninstalled. onUninstall declines other tools, and it declines client versions at or
 * above the field's threshold. It also declines when no default config directories resolve.
 * Otherwise it passes each directory's expanded path to deleteDirectory, which logs non-fatal IO
 * errors and carries on so the remaining directories are still attempted.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.intellij.currentDefaultConfigDirectories
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import java.io.IOException
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class JBClientDataUninstallHandler(private val fileSystem: FileSystem) : ToolUninstallHandler {
  private val clientSharesSettingsWithIdeaSinceMajorVersion = ApplicationMajorVersion("2024.2", 20242)

  override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
    if (toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient) {
      // A null majorVersion makes this check false, so a client of unknown version continues on to
      // deletion; 2024.2 or later returns NotSupported.
      if (toolInstance.tool.majorVersion?.let { it >= clientSharesSettingsWithIdeaSinceMajorVersion } == true) return UninstallResult.NotSupported

      val defaultConfigDirectories: DefaultConfigDirectories = toolInstance.currentDefaultConfigDirectories ?: return UninstallResult.NotSupported
      listOf(
        defaultConfigDirectories.plugins,
        defaultConfigDirectories.logs,
        defaultConfigDirectories.config,
        defaultConfigDirectories.system
      ).filter { it.value.isNotEmpty() }.forEach {
        deleteDirectory(it.expanded)
      }

      // Success is reported even if some deletions only produced a warning.
      return UninstallResult.Success
    }

    return UninstallResult.NotSupported
  }

  private fun deleteDirectory(path: Path) {
    try {
      Logger.debug("Deleting leftover directory $path")
      fileSystem.deleteRecursively(path)
    } catch (e: IOException) {
      // Fatal IO errors abort the whole uninstall; others are only logged.
      if (e.isFatal()) throw e
      Logger.warn(e, "Unable to delete $path")
    }
  }
}
