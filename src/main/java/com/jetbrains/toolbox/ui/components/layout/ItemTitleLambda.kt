/*
 * Binds a RowScope title block to a row scope captured earlier, so the block can be invoked with
 * no arguments.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class ItemTitleLambda(private val title: @Composable (RowScope.() -> Unit), private val thisRow: RowScope) :
    @Composable
() -> Unit {
    @Composable
    override operator fun invoke() {
        title(thisRow)
    }
}
