/*
 * Builds the main page's tabbed body from the tab list and selected tab held in MainTabsViewModel
 * state. It registers hotkeys that switch tabs, keeps a saved filter text for each tab, and turns
 * each visible tab into a title item whose content is the tools body, the projects list or the
 * services list. MainTabs gets those items and the selected tab's filter, and it reports clicks
 * and filter edits back through callbacks. Every hotkey or click switch is logged to the
 * statistics logger before selectTab runs.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.navigation.changeTabToProjects
import com.jetbrains.toolbox.ui.navigation.changeTabToServices
import com.jetbrains.toolbox.ui.navigation.changeTabToTools
import com.jetbrains.toolbox.ui.navigation.getTitle
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

@Composable
fun MainPageBodyWithTabs(
    updatesCount: Int,
    mainTabsViewModel: MainTabsViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsBody: @Composable (TextFieldValue, ScrollState, () -> Unit) -> Unit
) {
    // Composition locals are read once here so the shortcut and click lambdas below can capture
    // them.
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The shortcut lambdas read tabsState.value when a key fires, not when they are built, so they
    // always check the current tab list.
    val tabsState = mainTabsViewModel.state.collectAsState()

    // this is needed to disable previous disposable shortcut subscriptions when the number of tabs changes
    val shortcutSubscription = remember(statisticsManager, mainTabsViewModel, tabsState) {
        // The extension lambda is kept by remember, so the same block object is passed on while
        // its keys stay the same.
        fun ShortcutSubscriptionScope.() {
            // Tools is selected without any membership check, while Projects and Services below
            // first confirm that their tab is present.
            addShortcut(changeTabToTools) {
                // Reported as a switch by hotkey.
                statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
                mainTabsViewModel.selectTab(Tab.Tools)
            }
            addShortcut(changeTabToProjects) {
                // If Projects is not in the list, the hotkey does nothing: nothing is logged and
                // the selection stays the same.
                if (Tab.Projects in tabsState.value.tabs) {
                    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
                    mainTabsViewModel.selectTab(Tab.Projects)
                }
            }
            addShortcut(changeTabToServices) {
                if (Tab.Services in tabsState.value.tabs) {
                    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
                    mainTabsViewModel.selectTab(Tab.Services)
                }
            }
        }
    }
    DisposableShortcutSubscription(tabsState.value.tabs.size, block = shortcutSubscription)

    // There are three separate saveable states, so each tab keeps its own text. For example,
    // typing "idea" on Tools and then switching to Projects shows an empty filter, and going back
    // to Tools shows "idea" again.
    val toolFilterSaveable = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val projectFilterSaveable = rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val serviceFilterSaveable = rememberSaveable { mutableStateOf(TextFieldValue("")) }

    val toolsScrollState =  rememberScrollState()
    // Having no keys, this lambda is built only once. It captures the state object rather than its
    // value, so it always clears the current text, and it writes only when the text is non-empty.
    val clearToolFilterAndScroll = remember {
        return@remember {
            if (toolFilterSaveable.value.text.isNotEmpty()) {
                toolFilterSaveable.value = TextFieldValue("")
            }
            // The explicit Unit makes the lambda's type () -> Unit, which is the type toolsBody
            // expects.
            Unit
        }
    }

    // As an expression over Tab, this when must cover every value, so a new Tab value needs a
    // branch here and in the mapping below.
    val tabFilterState =  when (tabsState.value.selectedTab) {
        Tab.Tools -> toolFilterSaveable.value
        Tab.Projects -> projectFilterSaveable.value
        Tab.Services -> serviceFilterSaveable.value
    }

    // Items follow the order of tabs, so the index MainTabs reports maps back through
    // tabsState.value.tabs[index].
    val tabs = tabsState.value.tabs.map {
        when (it) {
            Tab.Projects -> {
                TabSwitchItemTitleImpl(
                    title = Tab.Projects.getTitle(),
                    tooltip = { HotkeyTooltip(i18n.tr("Switch to projects"), changeTabToProjects) },
                    scrollable = false,
                    contentPadding = PaddingValues(),
                    content = {
                        val clearProjectFilter = remember(projectFilterSaveable) {
                            return@remember {
                                if (projectFilterSaveable.value.text.isNotEmpty()) {
                                    projectFilterSaveable.value = TextFieldValue("")
                                }
                                Unit
                            }
                        }
                        val goToTools =  remember(mainTabsViewModel) {
                            // ProjectsList uses this to switch to Tools. Unlike hotkeys and
                            // clicks, this path selects the tab without logging a statistics
                            // event.
                            return@remember {
                                mainTabsViewModel.selectTab(Tab.Tools)
                                Unit
                            }
                        }
                        ProjectsList(projectListViewModel, projectFilterSaveable.value.text,
                            onSwitchToToolsListRequest = goToTools)
                    }
                )
            }
            Tab.Tools -> {
                // The badge appears only for a positive count. For example, 3 shows "3", while 0
                // gives null and no badge is drawn.
                TabSwitchItemTitleImpl(
                    title = Tab.Tools.getTitle(),
                    badge = if (updatesCount > 0) updatesCount.toString() else null,
                    tooltip = { HotkeyTooltip(i18n.tr("Switch to tools"), changeTabToTools) },
                    scrollable = false,
                    contentPadding = PaddingValues(),
                    content = {
                        toolsBody(
                            toolFilterSaveable.value,
                            toolsScrollState,
                            clearToolFilterAndScroll)
                    }
                )
            }
            Tab.Services -> {
                // The services list receives only the filter text and keeps no scroll state of its
                // own here.
                TabSwitchItemTitleImpl(
                    title = Tab.Services.getTitle(),
                    tooltip = { HotkeyTooltip(i18n.tr("Switch to services"), changeTabToServices) },
                    scrollable = false,
                    contentPadding = PaddingValues(),
                    content = { ServicesList(serviceFilterSaveable.value.text) }
                )
            }
        }
    }

    // On a click the switch is reported with the generator of the click before selectTab.
    MainTabs(tabs, tabsState.value.selectedTab, tabsState.value.selectedTabIndex,
        tabFilterState,
        onTabChange = { index, generator ->
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
            mainTabsViewModel.selectTab(tabsState.value.tabs[index])
        },
        onFilterChange = { text ->
            when (tabsState.value.selectedTab) {
                // An edit goes to the filter of the tab selected at the moment of the edit. This
                // matches the tabFilterState choice above, so the field that is shown and the
                // state that is written stay the same.
                Tab.Tools -> toolFilterSaveable.value = text
                Tab.Projects -> projectFilterSaveable.value = text
                Tab.Services -> serviceFilterSaveable.value = text
            }
        },
        modifier = Modifier.padding(
            start = 1.unit,
            bottom = 1.unit,
            end = 1.unit)
    )
}
