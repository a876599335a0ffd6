/*
 * Lays out each string as its own row, a bullet glyph followed by the text, with a quarter-unit
 * gap between rows; an empty list draws an empty column.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

/**
 * A bulleted list, one line per item.
 */
@Composable
fun Bulletpoints(items: List<String>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(0.25.unit)) {
        // Items are drawn in list order, and duplicates are included.
        for (item in items) {
            Row(horizontalArrangement = Arrangement.spacedBy(0.5.unit)) {
                Text("•")
                Text(item)
            }
        }
    }
}
