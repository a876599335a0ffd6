/*
 * Turns an EnterpriseToolUpdates value into the restart notification for a running IDE in two
 * shapes. One is the current payload with translated texts; the other is the older IntelliJ API
 * notification tied to the tool instance's build number and version name. An Update carries option
 * and plugin lists, while Clearing carries none and only changes the message or marks VM options
 * as changed.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.NotificationPayload
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Builds the restart notification for a running IDE, in the current and in the older API.
 */
class EnterpriseRestartNotificationPayloadComposer(private val i18n: I18n) {
    /**
     * Null lists in an Update become empty, and vmOptions lists the raw custom options first, then
     * the predefined ones.
     */
    fun composeNotificationPayload(updates: EnterpriseToolUpdates): EnterpriseRestartNotificationPayload {
        val title = i18n.tr("Your organization changed the IDE settings")
        return when (updates) {
            is EnterpriseToolUpdates.Update -> EnterpriseRestartNotificationPayload(
                title = title,
                message = i18n.tr("Restart the IDE to apply the new settings."),
                vmOptions = updates.vmOptions.orEmpty().map { it.rawOption } + updates.predefinedVmOptions.orEmpty(),
                disabledPlugins = updates.disabledPlugins.orEmpty().map { it.value },
                enabledPlugins = updates.notDisabledPlugins.orEmpty().map { it.value },
                requiredPlugins = updates.requiredPlugins.orEmpty().map { it.enterpriseSetting.value },
            )
            EnterpriseToolUpdates.Clearing -> EnterpriseRestartNotificationPayload(
                title = title,
                message = i18n.tr("Restart the IDE to remove your organization's settings."),
            )
        }
    }

    internal fun composeOldNotificationPayload(toolInstance: ToolInstance, updates: EnterpriseToolUpdates): IntelliJApiNotification {
        val update = updates as? EnterpriseToolUpdates.Update
        // For Clearing the cast gives null, so both plugin sets are empty while vmOptionsChanged
        // is true. For an Update, vmOptionsChanged is true only when either VM option list has
        // entries. Repeated plugin ids collapse in the sets.
        val payload = NotificationPayload(
            installedPlugins = update?.requiredPlugins.orEmpty().map { PluginInfo(PluginId(it.enterpriseSetting.value), null) }.toSet(),
            disabledPlugins = update?.disabledPlugins.orEmpty().map { PluginInfo(PluginId(it.value), null) }.toSet(),
            vmOptionsChanged = updates is EnterpriseToolUpdates.Clearing || !update?.vmOptions.isNullOrEmpty() || !update?.predefinedVmOptions.isNullOrEmpty(),
        )
        return IntelliJApiNotification(toolInstance.tool.buildNumber, toolInstance.tool.versionName, payload)
    }
}
