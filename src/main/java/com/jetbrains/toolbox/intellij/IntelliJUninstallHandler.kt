/*
 * On uninstall, deletes a tool instance's custom .vmoptions file when its channel has IntelliJ
 * settings marking the vmoptions location as non-default and a path resolves. Every other case
 * reports NotSupported.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import org.tinylog.kotlin.Logger

class IntelliJUninstallHandler(private val fileSystem: FileSystem) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        val intellij = toolInstance.channel.intellij
        if (intellij != null && !intellij.defaultVmOptionsLocation) {
            val customVmOptions = toolInstance.vmoptionsPath
            if (customVmOptions != null) {
                Logger.info("Removing custom .vmoptions: $customVmOptions")
                fileSystem.delete(customVmOptions)
                // Success is returned only after the delete call has returned.
                return UninstallResult.Success
            }
        }
        return UninstallResult.NotSupported
    }
}
