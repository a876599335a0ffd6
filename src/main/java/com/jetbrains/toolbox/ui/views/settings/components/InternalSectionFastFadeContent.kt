/*
 * Shows or hides a column block with a fast fade plus a vertical expand or shrink.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition

@Composable
private fun ColumnScope.InternalSectionFastFadeContent(state: Boolean) {
    // Visibility inverts state: false shows the block, true hides it.
    FastFadeInOut(
        visible = !state,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition
    ) {}
}
