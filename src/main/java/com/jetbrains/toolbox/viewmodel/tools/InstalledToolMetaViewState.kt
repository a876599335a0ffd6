/*
 * Immutable view state for one installed tool: its channel, application type, build and title,
 * plus optional settings, about and footer sections.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState

/**
 * As a data class, equality and copy() cover all eight fields, and displayFooter is stored
 * separately, so nothing here links it to whether footer is null.
 */
data class InstalledToolMetaViewState(
    val channelId: ChannelId,
    val applicationType: ApplicationType,
    val build: BuildNumber,
    val title: String,
    val settings: InstalledToolSettingsViewState?,
    val about: InstalledToolAboutViewState?,
    val footer: ToolUpdateFooterViewState?,
    val displayFooter: Boolean
)
