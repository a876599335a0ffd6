/*
 * Adds or refreshes a shell launcher extension on a tool instance, using data from the available
 * tool with the same id. configure finds that available tool and asks the extension factory for a
 * launcher extension. It then merges that extension into the tool's extension list and returns a
 * copied instance. onRefresh runs the same path.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

internal class ShellLauncherConfigurator(
    private val extensionFactory: ShellLaunchersToolExtensionFactory,
    private val availableToolsProvider: AvailableToolProvider
) : UniversalToolConfigurator(), ToolRefreshHandler {
    /**
     * Declares HIGHEST priority among tool configurators.
     */
    override val priority get() = ToolConfigurator.Priority.HIGHEST

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        val tool = toolInstance.tool
        // If the tool is not among the available tools, or the factory yields no extension, the
        // instance comes back unchanged.
        val availableTool = availableToolsProvider.state.value.tools[tool.toolId] ?: return toolInstance
        val shellLauncherExtension = extensionFactory.createFrom(availableTool.tool) ?: return toolInstance
        // Update the base name of an existing shell launcher extension, or attach a new one
        val updatedToolData = if (tool.extensions.any { it is ShellLauncherToolExtension }) {
            tool.copy(extensions = tool.extensions.map { extension ->
                if (extension is ShellLauncherToolExtension) {
                    // Existing launcher extensions keep their other fields and take only the new
                    // base name. If this copy yields null, the freshly created extension is used
                    // instead.
                    extension.copy(baseName = shellLauncherExtension.baseName) ?: shellLauncherExtension
                } else extension
            })
        } else tool.copy(extensions = tool.extensions + shellLauncherExtension)
        return toolInstance.copy(tool = updatedToolData)
    }

    /**
     * Refreshing reapplies configure, so a changed base name from the available tool reaches the
     * instance.
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        return configure(toolInstance)
    }
}
