/*
 * Shows the environment tab strip and turns a tab click, which reports only an index, back into a
 * tab key. The click writes the shared selected-tab state and clears the highlighted element. The
 * index is mapped by the iteration order of the tabs map, so that order has to match the order of
 * items.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.geometry.unit

internal class GatewayEnvironmentTabsIsland(
    private val items: List<TabSwitchItemTitleImpl>,
    private val selectedTabIndex: Int,
    private val selectedTab: MutableState<GatewayEnvironmentTab>,
    private val tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>,
    private val highlightedElement: MutableState<HighlightTarget?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        TabSwitchTabRow(
            items = items,
            selectedTabIndex = selectedTabIndex,
            onTabChange = remember(
                selectedTab,
                tabs,
                highlightedElement,
            ) {
                { index, _ ->
                    selectTab(selectedTab, tabs, highlightedElement, index)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            height = 3.25.unit,
        )
    }

    private fun selectTab(
        selectedTab: MutableState<GatewayEnvironmentTab>,
        tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>,
        highlightedElement: MutableState<HighlightTarget?>,
        index: Int,
    ) {
        // An index outside the map leaves the state untouched. For example, index 4 with three
        // tabs returns without changing anything.
        val tab = tabs.keys.elementAtOrNull(index) ?: return

        selectedTab.value = tab
        // Selecting any tab, even the current one, drops the current highlight.
        highlightedElement.value = null
    }
}
