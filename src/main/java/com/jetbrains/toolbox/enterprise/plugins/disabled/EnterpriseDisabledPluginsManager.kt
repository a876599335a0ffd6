package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class EnterpriseDisabledPluginsManager(
    private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>
) {

    /**
     * Removes the disabled plugins file of the given tool instance using the first matching manager.
     */
    suspend fun removeDisabledPluginsFile(toolInstance: ToolInstance) {
        try {
            // List order decides priority: only the first matching manager is used, and with no
            // match nothing is removed or logged.
            val manager = toolDisabledPluginsManagers.firstOrNull { it.matches(toolInstance) } ?: return
            manager.removeDisabledPluginsIds(toolInstance)
        } catch (e: Exception) {
            // Rethrow cancellation instead of logging it
            currentCoroutineContext().ensureActive()
            // Any other failure is logged and swallowed, so callers never see it.
            Logger.error(e, "Can't remove disabled plugins file")
        }
    }
}
