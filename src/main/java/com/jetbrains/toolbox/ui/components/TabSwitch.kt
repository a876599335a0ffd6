package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.layout.IslandViewBody
import com.jetbrains.toolbox.ui.components.layout.IslandViewFooter

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.geometry.unit

/**
 * Tab switch with docked tabs row and content.
 * @param items List of tab descriptors
 * @param footerVisible Whether the footer is shown
 * @param selectedTabIndex Ordinal number of the selected tab
 * @param footer Content which is shown as a footer of the tab
 * @param onSwitch Action to perform on tab switch
 * @param modifier Styling options for the entire component.
 * @param islandModifier Styling options for the island that contains tabs.
 * @param contentModifier Styling options for the island content.
 */
@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    footerVisible: Boolean = true,
    footer: @Composable (() -> Unit)? = null,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator?) -> Unit,
    modifier: Modifier = Modifier,
    islandModifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier
) {
    // The first lambda holds the tab row inside an island. The second holds the selected tab's
    // content with its footer.
    TabSwitchLayout(
        modifier,
        {
            Island(
                islandModifier,
                paddingValues = PaddingValues(
                    start = 2.5.unit,
                    end = 2.5.unit,
                    top = 0.25.unit,
                    bottom = 0.75.unit
                )
            ) {
                // Horizontal padding is zero because the enclosing island already pads 2.5 units
                // on each side.
                TabSwitchTabRow(
                    items,
                    selectedTabIndex,
                    onSwitch,
                    Modifier.fillMaxWidth(),
                    horizontalPadding = 0.unit,
                    height = 3.25.unit
                )
            }
        },
        {
            // Keeps a 1-unit gap between the tab row island and the content body.
            Spacer(Modifier.height(1.unit))
            IslandViewBody(contentModifier,
                {
                    // Gets the same items and index as the row, so the content matches the
                    // highlighted tab.
                    TabSwitchTabContent(items, selectedTabIndex)
                },
                {
                    // A null footer is passed through as is, even when footerVisible is true.
                    IslandViewFooter(visible = footerVisible, content = footer)
                })
        })

}
