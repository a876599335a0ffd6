/*
 * Renders the badge row for a tool in the tools tab and decides which badges appear from the
 * tool's state and a shared license-UI flag. The running and outdated badges are always off here,
 * and truncation is always on.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.licensing.LicenseType
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

class ToolBadgesContent(
    private val toolState: InstalledToolViewState,
    private val licenseUIEnabledDelegate: State<Boolean>,
) {

    @Composable
    operator fun invoke(badgesRowModifier: Modifier) {
        ToolBadgesRow(
            modifier = badgesRowModifier,
            showRunning = false,
            showOutdated = false,
            showLicenseBadge = if (licenseUIEnabledDelegate.value) {
                // A null licenseInfo is not equal to GENERAL, so a tool with no license data shows
                // no license badge even when the license UI is enabled.
                toolState.licenseInfo?.type == LicenseType.GENERAL
            } else {
                false
            },
            showRenamed = isRenamed(toolState),
            showUnmanaged = toolState.isUnmanaged,
            showTruncated = true,
            sourceForFus = remember<FusFieldDescriptions.UIToolAction.() -> Unit>(toolState) {
                {
                    // Because remember is keyed on toolState, the same lambda is kept across
                    // recompositions until a different state object arrives. When it runs, it tags
                    // the usage event with the tool tab source and the tool's id and build.
                    source = FusEnums.UISource.TOOL_TAB
                    withTool(toolState.toolId, toolState.build)
                }
            },
        )
    }
}
