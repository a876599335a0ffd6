/*
 * Installs enterprise-required plugins into a tool instance and records the auto-installed list on
 * it. With no auto-installed plugins, the required-plugins state is removed instead. Otherwise any
 * downloaded plugin batches go to EnterpriseRequiredPluginsManager. The recorded state is then
 * updated with enabledPlugins.autoInstalled whether installation ran, was skipped for lack of
 * downloads, or failed.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import java.io.IOException
import org.tinylog.kotlin.Logger

class EnterpriseRequiredPluginsConfigurationStep(
    private val fileSystem: FileSystem,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    private val enabledPlugins: EnabledPluginOptionsV2,
    private val downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>
) : EnterpriseToolConfigurationStep {

    override val displayName: LocalizableString = trl("Installing plugins…")

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        if (enabledPlugins.autoInstalled.isEmpty()) {
            // No auto-installed plugins
            return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
        }

        var updatedToolInstance = toolInstance

        // An empty download list skips installation but still records the auto-installed list at
        // the end.
        if (downloadedPlugins.isNotEmpty()) {
            val toolName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
            Logger.info("Installing TBE required plugins for $toolName")

            // Cleanup runs only when installation fails; results whose path is null are skipped,
            // and an IOException on one path is logged so the remaining paths are still deleted.
            fun deleteDownloadedPlugins() {
                downloadedPlugins.forEach {
                    it.downloadResult.path?.let { path ->
                        try {
                            fileSystem.deleteRecursively(path)
                        } catch (e: IOException) {
                            Logger.warn(e, "Unable to remove downloaded plugin at $path")
                        }
                    }
                }
            }

            updatedToolInstance = try {
                enterpriseRequiredPluginsManager.installPlugins(updatedToolInstance, downloadedPlugins, enabledPlugins)
            } catch (e: Exception) {
                // Downloads are deleted before ensureActive, so a cancelled install still removes
                // them; on a plain failure the pre-install instance is kept and carried to the
                // final update.
                deleteDownloadedPlugins()
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Failed to install TBE required plugins for $toolName")
                updatedToolInstance
            }
        }

        return EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseRequiredPlugins(updatedToolInstance, enabledPlugins.autoInstalled)
    }
}
