/*
 * Final configuration step: it logs that enterprise setup finished and lifts the
 * CONFIGURING_BY_ENTERPRISE launch prohibition, returning the instance unchanged and keeping the
 * default display name.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

class EnterpriseInitialConfigurationEndedStep(
    private val channelId: ChannelId,
    private val launchRestrictionManager: LaunchRestrictionManager
) : EnterpriseToolConfigurationStep {

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        Logger.info("Enterprise initial configuration ended for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        // The channel comes from the constructor argument, not from toolInstance.channel.
        launchRestrictionManager.allowLaunch(channelId, LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE)
        return toolInstance
    }
}
