/*
 * Adapts an indicator that takes tab positions into a plain composable by binding the positions
 * given at construction.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

internal class TabSwitchIndicatorContent(
    private val indicator: @Composable (List<TabSwitchTabPosition>) -> Unit,
    private val tabPositions: List<TabSwitchTabPosition>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        indicator.invoke(tabPositions)
    }
}
