/*
 * Lists installed tools from the tool manager's current model. It keeps only entries that convert
 * to a tool instance and whose shell launcher name resolves, and pairs each instance with that
 * name.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

internal class InstalledToolProviderImpl(
    toolManagerProvider: ToolManagerProvider,
    private val shellLauncherNameResolver: ShellLauncherNameResolver
) : InstalledToolProvider {

    /**
     * This is resolved lazily, so the provider's toolManager is read only on the first call to
     * getInstalledTools.
     */
    private val toolManager: ToolManager by lazy { toolManagerProvider.toolManager }

    override fun getInstalledTools(): List<ToolInfo> {
        // Entries that fail either conversion or name resolution are dropped, so the list can be
        // shorter than the model.
        return toolManager.model.value.values.mapNotNull {
            val toolInstance = it.toToolInstanceOrNull() ?: return@mapNotNull null
            val launcherName = shellLauncherNameResolver.resolveName(toolInstance) ?: return@mapNotNull null
            ToolInfo.of(toolInstance, launcherName)
        }
    }
}
