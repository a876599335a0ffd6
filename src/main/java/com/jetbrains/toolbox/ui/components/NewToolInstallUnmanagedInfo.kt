/*
 * Immutable bundle of a tool's id, display name, stable version name, latest build number, and the
 * UI generator, which defaults to MOUSE.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.FusEnums

data class NewToolInstallUnmanagedInfo(
    val toolId: ApplicationType,
    val toolName: String,
    val stableVersionName: String,
    val latestBuildNumber: BuildNumber,
    val eventGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE
)
