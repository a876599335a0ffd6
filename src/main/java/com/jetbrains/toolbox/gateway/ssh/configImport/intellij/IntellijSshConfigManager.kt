/*
 * Collects, per installed IDE, the SSH configurations that the importer reads from that IDE's
 * current default config directory, and pairs them with the IDE's tool id and name.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.intellij.currentDefaultConfigDirectories
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelState
import org.tinylog.kotlin.Logger

/**
 * The SSH configurations and recent SSH projects of the IDEs installed here, read from each IDE's
 * configuration folder.
 */
class IntellijSshConfigManager(
    private val toolManager: ToolManager,
    private val importer: IntellijSshConfigImporter,
) {
    fun getConfigurations(): List<IntellijImportedConfigurations> =
        toolManager.model.value.values.filterIsInstance<ChannelState.HoldsInstalledTool>().mapNotNull { state ->
            val channelState = state as? ChannelState ?: return@mapNotNull null
            // Tools without a known config directory, or with a blank one, are skipped.
            val configDirectory = channelState.currentDefaultConfigDirectories?.config?.takeIf { it.value.isNotBlank() }
                ?: return@mapNotNull null
            // A failing import is logged and treated as empty, so one unreadable IDE folder does
            // not stop the others.
            val configurations = try {
                importer.import(configDirectory.expanded)
            } catch (e: Exception) {
                Logger.warn(e, "Couldn't import the SSH configurations of ${state.tool.toolName}")
                emptyList()
            }
            // An IDE with no configurations gives null here and is left out by mapNotNull.
            configurations.takeIf { it.isNotEmpty() }?.let { IntellijImportedConfigurations(state.tool.toolId, state.tool.toolName, it) }
        }
}
