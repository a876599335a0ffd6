/*
 * An immutable snapshot of a tool's name, overview and optional install footer.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationType

data class AvailableToolMetaViewState(
    private val toolId: ApplicationType,
    val toolName: String,
    val toolOverview: ToolOverviewViewState,
    val installFooter: ToolInstallFooterViewState?,
)
