/*
 * Holds which main-page tabs are shown and which one is selected, and exposes this as a read-only
 * state flow. The first selection is restored from the stored selectedMainPageTab. A coroutine
 * launched at construction rebuilds the tab list each time the enterprise settings emit, and drops
 * Services when those settings turn it off. selectTab updates the state, writes the choice back to
 * storage, logs it and then calls onTabChanged.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainTabsViewModel(
    private val statisticsManager: StatisticsManager,
    private val storageManager: StorageManager,
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val onTabChanged: (Tab) -> Unit,
    coroutineScope: CoroutineScope,
) {
    /**
     * Starts with all three tabs, and the selected index is the position of the stored tab in this
     * list; for example, a stored Tab.Projects gives index 1.
     */
    private val _state = MutableStateFlow(
        listOf(Tab.Tools, Tab.Projects, Tab.Services).let { tabs ->
            val selectedTabIndex = tabs.indexOfFirst { it == storageManager.storage.value.selectedMainPageTab }
            MainTabsState(
                tabs = tabs,
                selectedTab = tabs[selectedTabIndex],
                selectedTabIndex = selectedTabIndex,
            )
        }
    )
    val state: StateFlow<MainTabsState> = _state.asStateFlow()

    init {
        // Collection runs until coroutineScope is cancelled. Only an explicit false for
        // showServicesTab hides Services; null settings or a null flag keep all three tabs.
        // Turning Services back on does not restore a selection that was reset to 0.
        coroutineScope.launch {
            enterpriseToolboxSettingsProvider.settings.collect(
                object : FlowCollector<EnterpriseToolboxSettings?> {
                    override suspend fun emit(value: EnterpriseToolboxSettings?) {
                        // Compute values that need to be updated:
                        val tabs =
                            if (value?.showServicesTab?.value == false) listOf(Tab.Tools, Tab.Projects)
                            else listOf(Tab.Tools, Tab.Projects, Tab.Services)
                        // Without the Services tab, a selection beyond the remaining tabs falls back to the first one
                        val index =
                            if (
                                value?.showServicesTab?.value == false &&
                                !(_state.value.selectedTabIndex < 2)
                            ) 0
                            else _state.value.selectedTabIndex

                        // Update the state:
                        _state.value = MainTabsState(
                            tabs = tabs,
                            selectedTab = tabs[index],
                            selectedTabIndex = index,
                        )
                    }
                }
            )
        }
    }

    /**
     * A tab that is not in the current list is ignored, for example Tab.Services while the
     * enterprise settings hide it.
     */
    fun selectTab(tab: Tab) {
        if (!state.value.tabs.contains(tab)) return
        _state.update { previousState ->
            previousState.copy(
                selectedTab = tab,
                selectedTabIndex = previousState.tabs.indexOf(tab)
            )
        }
        storageManager.storage.update {
            it.copy(selectedMainPageTab = tab)
        }
        statisticsManager.logger.log(Fus.States.UI.tabs, tab)
        onTabChanged(tab)
    }
}
