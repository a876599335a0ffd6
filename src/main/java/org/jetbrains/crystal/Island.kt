package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * The background of the islands below; a screen or a provider's page may give its own.
 */
val LocalIslandColor = compositionLocalOf<ThemeColor> { CrystalPalette.General.islandBackground }

val islandCornerRadius: Dp = 1.unit

val islandShape = RoundedCornerShape(islandCornerRadius)

private val DefaultIslandPaddingValues = PaddingValues(2.unit)
private val SectionIslandPaddingValues = PaddingValues(horizontal = 2.5.unit, vertical = 2.unit)

/**
 * A rounded block in the island color that groups a part of a screen. A [borderColor] draws a
 * one-dp outline.
 */
@Composable
fun Island(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultIslandPaddingValues,
    borderColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    var island = modifier.clip(islandShape).background(LocalIslandColor.current.current, islandShape)
    if (borderColor != null) {
        island = island.border(1.dp, borderColor, islandShape)
    }
    Column(island.padding(paddingValues), content = content)
}

/**
 * The island of a screen's section, with the section paddings.
 */
@Composable
fun SectionIsland(
    modifier: Modifier = Modifier,
    padding: PaddingValues = SectionIslandPaddingValues,
    content: @Composable ColumnScope.() -> Unit,
) = Island(modifier, padding, content = content)
