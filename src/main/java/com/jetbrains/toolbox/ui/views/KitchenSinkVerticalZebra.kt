/*
 * Fills a 1-unit vertical zebra layout, calling Primary for even indices and Secondary for odd
 * ones.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

internal val kitchenSinkVerticalZebra: @Composable (RowScope.() -> Unit) = {
    VerticalZebra(1.unit) { i -> if (i % 2 == 0) Primary() else Secondary() }
}
