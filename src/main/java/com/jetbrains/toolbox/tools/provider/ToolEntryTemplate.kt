/*
 * Describes a tool entry by its application type, with optional name, icon and platform, and an
 * overview access that defaults to in-app for the same tool.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.ImageData

internal data class ToolEntryTemplate(
    val toolId: ApplicationType,
    val name: String? = null,
    val icon: ImageData? = null,
    val platform: OS.Type? = null,
    val overviewAccess: OverviewAccessTemplate = OverviewAccessTemplate.InApp(toolId = toolId), /* Set the default overview access to InApp. */
)
