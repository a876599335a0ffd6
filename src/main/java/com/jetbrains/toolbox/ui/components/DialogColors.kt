/*
 * Supplies default dialog colors; three come from the current composition, and the skrim is a
 * fixed palette color.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

object DialogColors {
    /**
     * The getter is composable so it can read the palette's current value.
     */
    @get:JvmName("getBackground")
    @get:Composable
    val background: Color
        get() = CrystalPalette.General.popupBackground.current

    /**
     * Follows whatever content color the caller's composition provides.
     */
    @get:JvmName("getContent")
    @get:Composable
    val content: Color
        get() = LocalContentColor.current

    @get:JvmName("getBorder")
    @get:Composable
    val border: Color
        get() = CrystalPalette.General.popupBorder.current

    /**
     * Unlike the others, this returns a palette constant, not a current value.
     */
    @get:JvmName("getSkrim")
    @get:Composable
    val skrim: Color
        get() = CrystalPalette.Grays.black60
}
