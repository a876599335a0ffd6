/*
 * Deletes the unpacked folders of enterprise-installed plugins from an IntelliJ tool's plugins
 * directory, then returns the instance without its enterprise required-plugin settings. Tools
 * without an IntelliJ channel skip deletion and are only stripped. Each plugin is handled on its
 * own, so one failed or skipped deletion does not stop the rest, and the settings are stripped
 * regardless.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps.cleanup

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger

internal class EnterpriseRequiredPluginsCleanupStep(
  private val fileSystem: FileSystem,
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : EnterpriseToolConfigurationStep {

  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    val enterpriseModule = toolInstance.channel.enterprise ?: return toolInstance
    val intellijModule = toolInstance.channel.intellij
    if (intellijModule == null) {
      return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
    }
    for (requiredPlugin in enterpriseModule.enterpriseInstalledPlugins) {
      // The directory is resolved once per plugin; when it cannot be resolved, that plugin is
      // skipped.
      val pluginsDirectory = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: continue
      // Plugins with no unpackedPluginFolderName yield null here and have nothing to delete.
      val expectedPluginDirectory = requiredPlugin.unpackedPluginFolderName?.let { pluginsDirectory.resolve(it) }
      try {
        if (expectedPluginDirectory != null && fileSystem.exists(expectedPluginDirectory)) {
          fileSystem.deleteRecursively(expectedPluginDirectory)
        }
      }
      catch (e: Exception) {
        // The catch sits inside the loop, so the remaining plugins are still processed after a
        // failure.
        Logger.error(e, "Can't delete installed TBE plugin from $expectedPluginDirectory")
      }
    }
    return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
  }
}
