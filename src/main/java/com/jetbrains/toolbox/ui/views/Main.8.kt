package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.components.EnterpriseDialogs
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.decorations.focusClearer

/**
 * Main screen: a top spacer, then, only in the narrow layout, a header and gap, then the tabbed
 * body with any enterprise dialogs.
 */
@Composable
fun Main(
  wideLayout: Boolean,
  tabs: MainTabsViewModel,
  tools: ToolsListViewModel,
  recentProjects: ProjectListViewModel,
  providerSelector: ProviderSelectorViewModel,
  updateButtonViewModel: SelfUpdateViewModel,
  localToolboxUpdate: ToolboxVersionUpdateDialogViewModel,
  enterpriseLicenseLimit: EnterpriseLicenseLimitDialogViewModel
) {
  Column(
    modifier = Modifier.focusClearer(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    ViewTopSpacer()

    // The narrow layout shows its own header above the tabs
    if (!wideLayout) {
      NarrowMainHeader(updateButtonViewModel, providerSelector)
      Spacer(Modifier.height(APP_VERTICAL_PADDING))
    }

    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
      // A new installed state recomposes this content, keeping the updatesCount given to the tabs
      // current.
      val toolsState = tools.installed.collectAsState().value
      val updatesCount = toolsState.updatesCount
      // The tabs body supplies the filter, scroll state and empty-filter value that the tools list
      // uses.
      MainPageBodyWithTabs(updatesCount, tabs, recentProjects) { toolFilter, toolsListScrollState, emptyToolFilter ->
        ToolsList(
          tools,
          toolFilter.text,
          toolsListScrollState,
          {},
          emptyToolFilter,
          emptyToolFilter,
          false
        )
      }
      // Later children of a Box are drawn above earlier ones, so the enterprise dialogs are placed
      // after the tab body to sit on top of it.
      EnterpriseDialogs(localToolboxUpdate, enterpriseLicenseLimit)
    }
  }
}
