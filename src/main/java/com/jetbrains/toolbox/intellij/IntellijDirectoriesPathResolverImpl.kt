/*
 * Resolves the configuration, plugins and logs directories of an IntelliJ-based tool instance.
 * Each public resolver builds a provider for the instance's vmoptions file from VmOptionsManager
 * and looks up one system property. When the property is set, its value is variable-expanded. When
 * it is absent, the resolver falls back to the instance's current default config directories,
 * where blank entries yield null. An instance without a vmoptions path resolves to null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.Path

class IntellijDirectoriesPathResolverImpl(
    private val vmOptionsManager: VmOptionsManager,
) : IntellijDirectoriesPathResolver {

    override suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance): Path? {
        // With no vmoptions path the method returns null at once, so even the default directories
        // are not consulted.
        val vmoptionsPath = toolInstance.vmoptionsPath ?: return null
        // Each call creates a new provider, so the vmoptions lookup is not cached between calls or
        // across the three resolvers.
        val provider = vmOptionsManager.createProvider(vmoptionsPath)
        val configurationDirFromVmOptions = provider.getSystemProperty("idea.config.path")

        return if (configurationDirFromVmOptions != null) {
            // Unlike the fallback, this branch does not check for a blank value before expanding
            // it.
            PathWithVariables(configurationDirFromVmOptions.value).expanded
        } else {
            // Use default path if property is not present in the vmoptions
            getCurrentIntelliJConfigurationDirectoryPath(toolInstance)
        }
    }

    override suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance): Path? {
        val vmoptionsPath = toolInstance.vmoptionsPath ?: return null
        val provider = vmOptionsManager.createProvider(vmoptionsPath)
        val pluginsDirFromVmOptions = provider.getSystemProperty("idea.plugins.path")

        return if (pluginsDirFromVmOptions != null) {
            PathWithVariables(pluginsDirFromVmOptions.value).expanded
        } else {
            // Use default path if property is not present in the vmoptions
            getCurrentIntelliJPluginsDirectoryPath(toolInstance)
        }
    }

    override suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? {
        val vmoptionsPath = toolInstance.vmoptionsPath ?: return null
        val provider = vmOptionsManager.createProvider(vmoptionsPath)
        val logsDirFromVmOptions = provider.getSystemProperty("idea.log.path")

        return if (logsDirFromVmOptions != null) {
            PathWithVariables(logsDirFromVmOptions.value).expanded
        } else {
            // Use default path if property is not present in the vmoptions
            getCurrentIntelliJLogsDirectoryPath(toolInstance)
        }
    }

    /**
     * Expand this path only if it is not blank
     */
    private fun PathWithVariables.expandIfNotBlank(): Path? {
        // A whitespace-only value such as "  " counts as blank and gives null, so callers can
        // treat any null result as "no directory known".
        return if (this.value.isBlank()) null else this.expanded
    }

    private fun getCurrentIntelliJConfigurationDirectoryPath(toolInstance: ToolInstance): Path? {
        // The safe-call chain returns null if the defaults object is null or if the requested
        // entry is missing.
        val result = toolInstance.currentDefaultConfigDirectories
        return result?.config?.expandIfNotBlank()
    }

    private fun getCurrentIntelliJPluginsDirectoryPath(toolInstance: ToolInstance): Path? {
        val result = toolInstance.currentDefaultConfigDirectories
        return result?.plugins?.expandIfNotBlank()
    }

    private fun getCurrentIntelliJLogsDirectoryPath(toolInstance: ToolInstance): Path? {
        val result = toolInstance.currentDefaultConfigDirectories
        return result?.logs?.expandIfNotBlank()
    }
}
