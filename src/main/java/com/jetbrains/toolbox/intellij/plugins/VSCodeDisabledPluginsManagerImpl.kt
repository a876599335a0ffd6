package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.util.concurrent.ConcurrentHashMap

/**
 * VS Code keeps no lasting list of disabled extensions that its CLI can change, so an extension
 * that is to be disabled is uninstalled through the CLI instead, and none stays on record as
 * disabled.
 */
class VSCodeDisabledPluginsManagerImpl(
    private val vsCodeCliRunner: VSCodeCliRunner,
) : ToolDisabledPluginsManager {

    override fun matches(toolInstance: ToolInstance): Boolean =
        with(WellKnownApplications) { toolInstance.tool.toolId.isVSCodeType() }

    override suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId> = emptyList()

    /**
     * Uninstalls those of the given extensions that are installed; extension ids match whatever
     * their case.
     */
    override suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, pluginIds: List<PluginId>) {
        val installed = ConcurrentHashMap.newKeySet<String>()
        vsCodeCliRunner.runVSCodeCLICommand(
            toolInstance,
            VSCodeCommand.listExtensions(),
            ProcessOutputHandler.ReadLineByLine { line -> installed.add(line.trim().lowercase()) }
        )
        pluginIds.filter { it.id.lowercase() in installed }.forEach {
            vsCodeCliRunner.runVSCodeCLICommand(toolInstance, VSCodeCommand.unInstallExtension(it.id))
        }
    }

    /**
     * An uninstalled extension is not brought back here; nothing is on record to remove.
     */
    override suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance) {}
}
