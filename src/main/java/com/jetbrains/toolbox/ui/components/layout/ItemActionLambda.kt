/*
 * Turns a RowScope action block into a composable that takes no arguments. When invoked, it lays
 * the block out in a HorizontalZebra row with its items centered vertically.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

private class ItemActionLambda(private val action: @Composable RowScope.() -> Unit) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        HorizontalZebra(0.5.unit, verticalAlignment = Alignment.CenterVertically, content = action)
    }
}
