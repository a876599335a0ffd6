/*
 * Provides a ready-made composable lambda that draws the context help image at a size of 2 units.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

internal val kitchenSinkContextHelpIcon: @Composable (() -> Unit) = {
    Icon(CrystalImageKeys.contextHelp, size = 2.unit)
}
