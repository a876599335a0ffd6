/*
 * Shows a very long error message inside a box capped at 32 units tall.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.ErrorMessage

import org.jetbrains.crystal.geometry.unit

@Composable
fun RowScope.ErrorMessageRow() {
    ErrorMessage(
        modifier = Modifier.heightIn(0.unit, 32.unit)
    ) {
        // Repeating the sentence 20 times makes the text far longer than one line, so the height
        // cap is exercised.
        Text(text = """Error Message. Some test text that is a little too long to fit on the screen """.repeat(20))
    }
}
