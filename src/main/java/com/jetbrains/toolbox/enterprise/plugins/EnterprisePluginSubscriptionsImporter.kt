/*
 * Copies the enterprise plugin subscriptions file from a tool's previous installed version into
 * the configuration directory of the version being installed. It runs as a ToolInstaller step that
 * always hands back the tool it was given unchanged. It works only when an enterprise config is
 * loaded and the new tool has an IntelliJ extension. Both paths come from
 * EnterprisePluginSubscriptionsPathResolver. A missing path or source file, an unchanged path, an
 * existing target, or an IOException each ends the step with a log entry and no copy.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance

import java.io.IOException

import okio.FileSystem

import org.tinylog.kotlin.Logger

class EnterprisePluginSubscriptionsImporter(
  private val fileSystem: FileSystem,
  private val enterprisePluginSubscriptionsPathResolver: EnterprisePluginSubscriptionsPathResolver,
  private val enterpriseConfigManager: EnterpriseConfigManager,
) : ToolInstaller {
  override fun getPriority() = ToolInstaller.Priority.LOW

  override suspend fun install(installedTool: InstalledTool, channelState: ChannelState.Installing): InstalledTool {
    // Without an enterprise config or an IntelliJ extension, install is a pass-through.
    if (enterpriseConfigManager.config.value != null && installedTool.intellijExtension != null) {
      val oldTool = channelState.tool
      // Nothing is copied when the channel's current tool is not an InstalledTool, because there
      // is no earlier version to read from.
      if (oldTool is InstalledTool) {
        copyTbePluginSubscriptionsFile(oldTool, installedTool, channelState.channel)
      }
    }
    return installedTool
  }

  private suspend fun copyTbePluginSubscriptionsFile(oldTool: InstalledTool, newTool: InstalledTool, channel: Channel) {
    val oldToolInstance = ToolInstance(tool = oldTool, channel = channel)
    val oldTbeSubscriptionsPath = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(oldToolInstance) ?: run {
      Logger.warn("Unable to get tbe file path for previous version of tool $oldToolInstance")
      return
    }

    // okio's exists can throw IOException, so the check is guarded to skip the copy rather than
    // fail the install.
    try {
      if (!fileSystem.exists(oldTbeSubscriptionsPath)) {
        Logger.warn("Unable to get tbe file path for previous version of tool $oldToolInstance")
        return
      }
    }
    catch (e: IOException) {
      Logger.error(e, "Unexpected IO error occurred while peeking $oldTbeSubscriptionsPath file")
      return
    }

    val newTbeSubscriptionsPath = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(ToolInstance(tool = newTool, channel = channel)) ?: run {
      Logger.warn("Unable to get tbe file path for new version of tool $oldToolInstance")
      return
    }

    // Identical paths mean both versions share one configuration directory, so the file is already
    // in place.
    if (oldTbeSubscriptionsPath == newTbeSubscriptionsPath) {
      Logger.debug("tbe-plugin-subscriptions.json path has not changed for the tool '${channel.installationDirectory}': $oldTbeSubscriptionsPath")
      return
    }

    try {
      // An existing file at the new path is never overwritten; it takes precedence over the old
      // version's copy.
      if (fileSystem.exists(newTbeSubscriptionsPath)) {
        Logger.info("Tool '${channel.installationDirectory}' will use existing '$newTbeSubscriptionsPath', no tbe-plugin-subscriptions.json will be copied from the previous version")
        return
      }

      // The resolver always appends tbe/tbe-plugin-subscriptions.json, so the parent is non-null.
      // The tbe directory must exist before copy can write into it.
      fileSystem.createDirectories(newTbeSubscriptionsPath.parent!!)
      fileSystem.copy(oldTbeSubscriptionsPath, newTbeSubscriptionsPath)
      Logger.info("Copied '$oldTbeSubscriptionsPath' to '$newTbeSubscriptionsPath' for tool '${channel.installationDirectory}'")
    }
    catch (e: IOException) {
      Logger.error("Unable to copy '$oldTbeSubscriptionsPath' to '$newTbeSubscriptionsPath'. ${e::class.simpleName}: ${e.message}")
    }
  }
}
