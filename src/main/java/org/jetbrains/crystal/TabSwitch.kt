/*
 * Builds a tabbed block from three pieces. TabSwitchLayout stacks a tab bar over a body,
 * TabSwitchTabRow draws the scrollable row of titles, and TabSwitchTabContent shows the selected
 * item's content. The caller owns the selected index and changes it in onTabChange. Each tab
 * writes its x offset and width into a shared state list as it is placed. Once every slot is
 * filled, the row passes that list, the selected index and its own width to
 * TabSwitchScrollableTabData.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

val defaultTabHeight: Dp = 4.unit

val defaultTabSwitchContentPadding = PaddingValues(horizontal = 2.5.unit, vertical = 2.unit)

/**
 * The frame of a tabbed block: the [tabBar] on top, the [body] below it.
 */
@Composable
fun TabSwitchLayout(
    modifier: Modifier = Modifier,
    tabBar: @Composable () -> Unit,
    body: @Composable ColumnScope.() -> Unit,
) {
    // The body runs in the column's scope, so it can use a column's weights and alignment.
    Column(modifier) {
        tabBar()
        body()
    }
}

/**
 * The row of tab titles. The selected tab is underlined and scrolled into view when the row
 * scrolls; clicking an enabled tab calls [onTabChange] with its index.
 */
@Composable
fun TabSwitchTabRow(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onTabChange: (Int, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 2.5.unit,
    scrollAreaPadding: Dp = 0.unit,
    height: Dp = defaultTabHeight,
) {
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // Rebuilt only when the scroll state or the coroutine scope changes, so it keeps its data
    // across recompositions.
    val scrollableTabData = remember(scrollState, coroutineScope) { TabSwitchScrollableTabData(scrollState, coroutineScope) }
    // Holds one null slot per tab and is rebuilt with all nulls when the tab count changes. If the
    // items change but the count stays the same, the old positions remain until the tabs report
    // again.
    val positions = remember(items.size) { mutableStateListOf<TabSwitchTabPosition?>().apply { repeat(items.size) { add(null) } } }
    val density = LocalDensity.current
    Row(
        modifier
            .height(height)
            .onGloballyPositioned { row ->
                val laidOut = positions.filterNotNull()
                // Scrolling waits until every tab has reported; with three tabs and only two
                // positions known, nothing happens.
                if (laidOut.size == items.size) {
                    // This callback sits before horizontalScroll in the chain, so row.size is the
                    // visible width, not the width of the scrolled content. edgeOffset converts
                    // both paddings to pixels.
                    val edgeOffset = with(density) { (horizontalPadding + scrollAreaPadding).roundToPx() }
                    scrollableTabData.onLaidOut(density, edgeOffset, laidOut, selectedTabIndex, row.size.width)
                }
            }
            .horizontalScroll(scrollState)
            .padding(start = horizontalPadding, end = horizontalPadding + scrollAreaPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEachIndexed { index, item ->
            val selected = index == selectedTabIndex
            // Held as a lambda so the same tab can be drawn inside a TooltipArea or on its own.
            val tab: @Composable () -> Unit = {
                Box(
                    item.modifier
                        .onGloballyPositioned {
                            with(density) {
                                // Written during layout. The padding comes after this callback, so
                                // the stored width includes the tab's horizontal padding. Clicks
                                // on a tab always report EventGenerator.Mouse.
                                positions[index] = TabSwitchTabPosition(it.positionInParent().x.toDp(), it.size.width.toDp())
                            }
                        }
                        .semantics { this.selected = selected }
                        .clickable(enabled = item.enabled, role = Role.Tab) { onTabChange(index, EventGenerator.Mouse) }
                        .pointerHoverIcon(if (item.enabled) PointerIcon.Hand else PointerIcon.Default)
                        .padding(horizontal = 1.unit)
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The title is drawn in primary text color when selected and secondary
                            // otherwise; tabContent receives the body1 style.
                            WithContentColor(if (selected) CrystalPalette.General.primaryText else CrystalPalette.General.secondaryText) {
                                item.tabContent(MaterialTheme.typography.body1)
                            }
                            // A badge, when present, follows the title on a rounded background.
                            item.badge?.let { badge ->
                                Text(
                                    badge,
                                    Modifier.padding(start = 0.5.unit)
                                        .background(CrystalPalette.General.primaryBackground.current, RoundedCornerShape(0.5.unit))
                                        .padding(horizontal = 0.5.unit),
                                    style = MaterialTheme.typography.body2,
                                )
                            }
                        }
                        // The underline is laid out for every tab and only made transparent when
                        // the tab is unselected, so a tab's size does not change with selection.
                        Box(
                            Modifier.padding(top = 0.5.unit).width(3.unit).height(2.dp).background(
                                if (selected) CrystalPalette.Blues.primaryAccent.current else CrystalPalette.Grays.white100.copy(alpha = 0f),
                                RoundedCornerShape(1.dp),
                            )
                        )
                    }
                }
            }
            val tooltip = item.tooltip
            if (tooltip != null) {
                androidx.compose.foundation.TooltipArea(tooltip = tooltip, tooltipPlacement = defaultTooltipPlacement) { tab() }
            } else {
                tab()
            }
        }
    }
}

/**
 * The content of the selected tab, in its content padding.
 */
@Composable
fun TabSwitchTabContent(items: List<TabSwitchItem>, selectedTabIndex: Int, modifier: Modifier = Modifier) {
    // An index outside the list, such as -1, draws nothing.
    val item = items.getOrNull(selectedTabIndex) ?: return
    Box(modifier.fillMaxWidth().padding(item.contentPadding)) {
        item.content()
    }
}
