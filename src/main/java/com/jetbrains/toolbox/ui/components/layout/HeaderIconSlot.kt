/*
 * Gives a header icon a fixed square size of getUnit(2) by handing it a prepared Modifier.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.geometry.getUnit

@Composable
internal fun HeaderIconSlot(icon: @Composable (Modifier) -> Unit) {
    icon(Modifier.size(getUnit(2)))
}
