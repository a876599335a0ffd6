/*
 * Offers an IDE an update to the given build and starts the update only if the IDE accepts.
 * IntelliJNotifierImpl posts the toApiNotification payload to the update-notification path and
 * passes any reply to handle.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.tinylog.kotlin.Logger

class IntelliJUpdateAvailableNotification(
    override val toolInstance: ToolInstance,
    private val channelId: ChannelId,
    private val build: ToolBuild,
    private val toolManager: ToolManager,
    private val statisticsManager: StatisticsManager
) : IntelliJNotification {
    override val apiPath: String
        get() = "update-notification"

    /**
     * Build id and version name go both at top level and inside the update payload.
     */
    override fun toApiNotification() =
        IntelliJApiNotification(build.build.id, build.version.name, NotificationPayload(update = Update(build.build.id, build.version.name)))

    override fun handle(response: IntelliJNotificationApiResponse) {
        // Any status but accepted, including the default declined for an absent field, is a
        // refusal.
        if (response.status != "accepted") {
            Logger.info("Update of ${toolInstance.channel.installationDirectory} declined from IDE")
            return
        }

        // Records the accepted update from the installed build number to the offered build id.
        statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
            action = "update"
            tool = toolInstance.tool.toolId
            from = toolInstance.tool.buildNumber
            to = build.build.id
        }

        Logger.info("Starting update of ${toolInstance.channel.installationDirectory} after confirmation from IDE")
        toolManager.update(channelId)
    }
}
