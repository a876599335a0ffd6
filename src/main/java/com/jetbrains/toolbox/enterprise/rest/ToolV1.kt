/*
 * Serializable record for one tool: its application type and build, with option groups that fall
 * back to empty defaults when absent.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * Only appType and build are required when decoding; toolboxSettings stays null if omitted.
 */
@Serializable
data class ToolV1(
    val appType: ApplicationType,
    val build: BuildNumber,
    val vmOptions: VmOptionsV1 = VmOptionsV1(),
    val disabledPlugins: DisabledPluginOptionsV1 = DisabledPluginOptionsV1(),
    val enabledPlugins: EnabledPluginOptionsV1 = EnabledPluginOptionsV1(),
    val toolboxSettings: EnterpriseToolboxSettings? = null,
    val notifications: ToolNotifications = ToolNotifications(),
)
