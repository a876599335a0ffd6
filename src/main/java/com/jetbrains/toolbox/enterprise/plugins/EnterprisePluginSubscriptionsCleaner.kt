/*
 * Deletes the subscriptions file at the path the resolver gives for a tool. Nothing is done when
 * no path resolves.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.IOException
import org.tinylog.kotlin.Logger

/**
 * Deletes a tool's organisation plugin subscriptions file, when the organisation's settings leave
 * the tool.
 */
class EnterprisePluginSubscriptionsCleaner(
    private val fileSystem: FileSystem,
    private val enterprisePluginSubscriptionsPathResolver: EnterprisePluginSubscriptionsPathResolver,
) {
    suspend fun removePluginSubscriptions(toolInstance: ToolInstance) {
        val path = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(toolInstance) ?: return
        try {
            // With mustExist = false, a missing file is not an error. Other I/O failures are
            // logged, not thrown, so the caller carries on.
            fileSystem.delete(path, mustExist = false)
        } catch (e: IOException) {
            Logger.error(e, "Unable to remove $path")
        }
    }
}
