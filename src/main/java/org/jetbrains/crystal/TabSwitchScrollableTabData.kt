/*
 * Scrolls a row of tabs so the selected tab sits centred, animating the shared scroll state in the
 * caller's coroutine scope. Layout passes call onLaidOut, which does nothing unless the selected
 * index or the row width changed; otherwise it computes a clamped target offset and restarts the
 * scroll animation.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.fastTween

internal class TabSwitchScrollableTabData(
    private val scrollState: ScrollState,
    private val coroutineScope: CoroutineScope,
) {
    private var selectedTab: Int? = null
    private var tabRowWidth: Int? = null
    private var job: Job? = null
    fun onLaidOut(
        density: Density,
        edgeOffset: Int,
        tabPositions: List<TabSwitchTabPosition>,
        selectedTab: Int,
        tabRowWidth: Int,
    ) {
        // Both cached values start null, so the first layout always goes on.
        if (this.selectedTab == selectedTab && this.tabRowWidth == tabRowWidth) return
        this.selectedTab = selectedTab
        this.tabRowWidth = tabRowWidth
        // Selection and width are stored before this check, so an out-of-range index is not tried
        // again until one of them changes.
        val selectedTabPosition = tabPositions.getOrNull(selectedTab) ?: return
        val offset = calculateTabOffset(selectedTabPosition, density, edgeOffset, tabPositions)
        // Cancelling the earlier animation leaves only the latest target running.
        job?.cancel()
        job = coroutineScope.launch {
            scrollState.animateScrollTo(offset, animationSpec = fastTween())
        }
    }

    private fun calculateTabOffset(
        tab: TabSwitchTabPosition,
        density: Density,
        edgeOffset: Int,
        tabPositions: List<TabSwitchTabPosition>,
    ): Int {
        // The getOrNull check in onLaidOut guarantees a non-empty list for last().
        val totalTabRowWidth =
            with(density) { tabPositions.last().right.roundToPx() } + edgeOffset
        val visibleWidth = totalTabRowWidth - scrollState.maxValue
        val tabOffset = with(density) { tab.left.roundToPx() }
        val scrollerCenter = visibleWidth / 2
        val tabWidth = with(density) { tab.width.roundToPx() }
        // Example: visible width 300, tab left 500 and width 100 give 500 - (150 - 50) = 400.
        val centeredTabOffset = tabOffset - (scrollerCenter - tabWidth / 2)
        // How much space we have to scroll. If the visible width can contain all tabs, 0.
        val availableSpace = (totalTabRowWidth - visibleWidth).coerceAtLeast(0)
        return centeredTabOffset.coerceIn(0, availableSpace)
    }
}
