/*
 * Renders the main page body: a tab row, one search box whose text is kept separately for each
 * tab, and the content of the selected tab. Tab changes from clicks or keyboard shortcuts are
 * logged through the statistics manager's logger and then handed to the view model's selectTab.
 * The view reads the result back from the view model's state, so the tab shown always follows that
 * state. Two private helpers render notifications collected from NotificationManagerImpl flows: a
 * self-update warning that can be dismissed locally, and a list of CWM notifications.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SimpleNotification
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.navigation.changeTabToProjects
import com.jetbrains.toolbox.ui.navigation.changeTabToServices
import com.jetbrains.toolbox.ui.navigation.changeTabToTools
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription

/**
 * Shows nothing while the local copy is null. Because the effect is keyed on the source value, a
 * dismissal lasts only until the source emits a different value. A new warning then appears again
 * even after an earlier one was dismissed.
 */
@Composable
private fun ColumnScope.SelfUpdateWarningNotification(notificationModifier: Modifier = Modifier) {
    val notification by NotificationManagerImpl.selfUpdateWarning.collectAsState()
    var warningCopy by remember { mutableStateOf<SimpleNotification?>(notification) }

    // Keep a local copy so the warning can be dismissed without touching the source state
    LaunchedEffect(notification) {
        warningCopy = notification
    }

    // Dismissing clears only the local copy; the source flow is left unchanged.
    warningCopy?.let { currentNotification ->
        NotificationComponent(
            notification = currentNotification,
            onDismiss = { warningCopy = null },
            modifier = notificationModifier
        )
    }
}

@Composable
private fun ColumnScope.CWMNotificationsList(notificationModifier: Modifier = Modifier) {
    val notificationList by NotificationManagerImpl.cwmNotifications.collectAsState()
    // The first component of each entry is ignored, and items are drawn in the collection's
    // iteration order.
    for ((_, it) in notificationList) {
        when (it) {
            is NotificationManagerImpl.Companion.CWMNotification.ProgressItem -> {
                // Each progress item carries its own flow, collected here so its changing text is
                // redrawn as it updates.
                val progressState by it.nameWithProgress.collectAsState()
                NotificationComponent(
                    notification = progressState,
                    onDismiss = {
                        it.closeAction()
                    },
                    modifier = notificationModifier
                )
            }
            is NotificationManagerImpl.Companion.CWMNotification.MessageItem -> {
                NotificationComponent(
                    notification = it.notification,
                    onDismiss = {
                        it.closeAction()
                    },
                    modifier = notificationModifier
                )
            }
        }
    }
}

/**
 * The caller supplies the Tools content through toolsBody, which receives the Tools filter text
 * and the statistics manager; updatesCount is passed straight to TabsRow.
 */
@Composable
private fun MainPageBodyWithTabs(
    updatesCount: Int,
    mainTabsViewModel: MainTabsViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsBody: @Composable ColumnScope.(filter: String, statisticsManager: StatisticsManager) -> Unit
) {
    val tabsState by mainTabsViewModel.state.collectAsState()
    // There is one filter per tab, and each is kept through rememberSaveable. For example, typing
    // "go" on Tools and switching to Projects shows an empty box, and going back to Tools shows
    // "go" again.
    var toolFilter by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    var projectFilter by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    var serviceFilter by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    val statisticsManager = LocalStatisticsManager.current

    // Keyed on the services tab being present, so the subscription is rebuilt when it appears or goes away
    DisposableShortcutSubscription(Tab.Services in tabsState.tabs) {
        // Every shortcut logs a switch with the HOTKEY generator before it selects the tab.
        addShortcut(changeTabToTools) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            mainTabsViewModel.selectTab(Tab.Tools)
        }
        addShortcut(changeTabToProjects) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            mainTabsViewModel.selectTab(Tab.Projects)
        }

        // The services shortcut only exists while the services tab is shown
        if (Tab.Services in tabsState.tabs) {
            addShortcut(changeTabToServices) {
                statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
                mainTabsViewModel.selectTab(Tab.Services)
            }
        }
    }

    Column {
        TabsRow(
            currentTab = tabsState.selectedTab,
            tabs = tabsState.tabs,
            updatesCount = updatesCount,
            onSelectTab = { newIndex, generator ->
                statisticsManager.logger
                    .log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
                mainTabsViewModel.selectTab(tabsState.tabs[newIndex])
            }
        )
        SearchBox(
            value = when (tabsState.selectedTab) {
                Tab.Tools -> toolFilter
                Tab.Projects -> projectFilter
                else -> serviceFilter
            },
            onValueChange = {
                when (tabsState.selectedTab) {
                    Tab.Tools -> toolFilter = it
                    Tab.Projects -> projectFilter = it
                    else -> serviceFilter = it
                }
            }
        )

        // Only the selected tab's content is composed. Projects and Services take weight(1f) to
        // fill the column height left below the tabs and search box.
        when (tabsState.selectedTab) {
            Tab.Projects -> ProjectList(listModifier = Modifier.weight(1f), projectViewModel = projectListViewModel, statisticsManager = statisticsManager, filter = projectFilter.text)
            Tab.Services -> ServicesListComposable(statisticsManager = statisticsManager, modifier = Modifier.weight(1f), filter = serviceFilter.text)
            Tab.Tools -> toolsBody(toolFilter.text, statisticsManager)
        }
    }
}
