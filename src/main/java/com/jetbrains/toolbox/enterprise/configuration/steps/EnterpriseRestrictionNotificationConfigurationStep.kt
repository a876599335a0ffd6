/*
 * Logs the given expiration notification, which may be null, then stores it on the tool instance
 * through EnterpriseToolInstanceUpdater; the step keeps the default display name.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

class EnterpriseRestrictionNotificationConfigurationStep(
    private val ideExpiration: ToolNotification?,
) : EnterpriseToolConfigurationStep {

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        Logger.info("Applying restriction notification $ideExpiration to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        return EnterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(toolInstance, ideExpiration)
    }
}
