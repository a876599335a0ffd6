/*
 * Builds the display model for one tool category: the category factory maps each entry, in list
 * order, through the entry factory and passes the same installed-tools set to every entry.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.ToolCategory
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry

data class ToolCategoryViewState(
  val name: LocalizableString,
  val tools: List<ToolEntryViewState>,
) {
  data class ToolEntryViewState(
    val toolId: ApplicationType,
    val name: String,
    val icon: ImageData,
    val isInstalled: Boolean,
    val platform: OS.Type?,
    val overviewAccess: OverviewAccess,
  ) {
    companion object {
      fun of(
        toolEntry: ToolEntry,
        installedTools: Set<ToolDescription>,
      ): ToolEntryViewState {
        // An entry with no icon gets an empty SVG image instead of null. A tool counts as
        // installed only if some description in the set has the same toolId and reports
        // isInstalled. A matching description whose isInstalled is false does not count, and an
        // empty set marks every entry as not installed.
        return ToolEntryViewState(
          toolId = toolEntry.toolId,
          name = toolEntry.name,
          icon = toolEntry.icon ?: ImageData(ByteArray(0), ImageData.Type.SVG),
          isInstalled = installedTools.any { it.toolId == toolEntry.toolId && it.isInstalled },
          platform = toolEntry.platform,
          overviewAccess = toolEntry.overviewAccess,
        )
      }
    }
  }

  companion object {
    fun of(
      toolCategory: ToolCategory,
      installedTools: Set<ToolDescription>,
    ): ToolCategoryViewState {
      return ToolCategoryViewState(
        name = toolCategory.name,
        tools = toolCategory.tools.map { ToolEntryViewState.of(it, installedTools) },
      )
    }
  }
}
