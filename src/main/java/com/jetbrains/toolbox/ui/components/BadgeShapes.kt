/*
 * Supplies the shared badge shape, with corners rounded by half a layout unit.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import org.jetbrains.crystal.geometry.unit

object BadgeShapes {
    val Default = RoundedCornerShape(0.5.unit)
}
