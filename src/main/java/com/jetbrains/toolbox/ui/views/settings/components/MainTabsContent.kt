/*
 * Draws a settings header in Compose, with a tab strip on the left and a search input on the
 * right. The caller builds MainTabsContent with the tabs, the selection, the filter text and two
 * callbacks, then invokes it inside composition. Tab clicks go out through onTabChange, with the
 * event generator converted to FusEnums.UIGenerator. Filter edits go straight out through
 * onFilterChange. The class keeps no state of its own.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.toFusUIGenerator

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.defaultTabHeight
import org.jetbrains.crystal.geometry.unit

internal class MainTabsContent(
    private val items: List<TabSwitchItem>,
    private val selectedTabIndex: Int,
    private val onTabChange: (Int, FusEnums.UIGenerator) -> Unit,
    private val selectedTab: Tab,
    private val filter: TextFieldValue,
    private val onFilterChange: (TextFieldValue) -> Unit
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 gives the tab strip all the width the search row leaves over.
            Row(modifier = Modifier.weight(1f)) {
                // The adapter lambda is remembered per onTabChange instance, so the tab row gets
                // the same lambda across recompositions until the callback changes.
                TabSwitchTabRow(
                    items = items,
                    selectedTabIndex = selectedTabIndex,
                    onTabChange = remember(onTabChange) {
                        { index: Int, generator: EventGenerator -> onTabChange(index, generator.toFusUIGenerator()) }
                    },
                    horizontalPadding = 0.unit,
                    scrollAreaPadding = 3.25.unit,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Using defaultTabHeight with vertical centering lines the search input up with the
            // tabs, and the start padding separates it from them.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.height(defaultTabHeight).padding(start = 2.unit),
            ) {
                SearchInput(
                    tab = selectedTab,
                    filter = filter,
                    onFilterChanged = onFilterChange,
                )
            }
        }
    }
}
