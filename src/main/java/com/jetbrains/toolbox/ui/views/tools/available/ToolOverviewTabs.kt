/*
 * Lists the two overview tabs, with Overview ahead of Versions in ordinal order.
 */
package com.jetbrains.toolbox.ui.views.tools.available

enum class ToolOverviewTabs {
  Overview,
  Versions
}
