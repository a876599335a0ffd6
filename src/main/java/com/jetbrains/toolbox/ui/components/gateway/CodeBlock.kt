/*
 * Shows text in a monospaced, full-width block on the Grays.black12 background with rounded
 * corners and one unit of inner padding. The block is wrapped in a selection container so the user
 * can select and copy the text.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A command or snippet from an error's description, in a monospaced, selectable block.
 */
@Composable
fun CodeBlock(text: String, modifier: Modifier = Modifier) {
    SelectionContainer {
        // The background is applied before the padding, so it covers the padded area as well as
        // the text.
        Text(
            text,
            modifier = modifier.fillMaxWidth()
                .background(CrystalPalette.Grays.black12, RoundedCornerShape(0.5.unit))
                .padding(1.unit),
            fontFamily = FontFamily.Monospace,
        )
    }
}
