/*
 * Places the environment tab strip inside a padded Island within a row. The five inputs are passed
 * unchanged to a GatewayEnvironmentTabsIsland, which draws the strip and handles clicks. A new
 * island object is built on each composition of the content, but it keeps no state of its own.
 * Selection and highlight live in the MutableState holders that the caller shares with it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.geometry.unit

internal class GatewayEnvironmentTabsRow(
    private val items: List<TabSwitchItemTitleImpl>,
    private val selectedTabIndex: Int,
    private val selectedTab: MutableState<GatewayEnvironmentTab>,
    private val tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>,
    private val highlightedElement: MutableState<HighlightTarget?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Island(
            paddingValues = PaddingValues(
                start = 2.5.unit,
                end = 1.5.unit,
                top = 0.25.unit,
                bottom = 0.75.unit,
            )
        ) {
            // The island instance becomes the receiver, so its ColumnScope invoke operator runs
            // inside Island's content scope.
            with(
                GatewayEnvironmentTabsIsland(
                    items = items,
                    selectedTabIndex = selectedTabIndex,
                    selectedTab = selectedTab,
                    tabs = tabs,
                    highlightedElement = highlightedElement,
                ),
            ) { invoke() }
        }
    }
}
