/*
 * Holds the tab list, the selected tab and its index.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.settings.Tab

data class MainTabsState(
  val tabs: List<Tab>,
  val selectedTab: Tab,
  val selectedTabIndex: Int
)
