/*
 * Provides a row-scoped composable lambda that shows a disabled input whose value, label and
 * placeholder all read "Input disabled" and which ignores edits.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.TextFieldValue
import org.jetbrains.crystal.Input

internal val kitchenSinkInputDisabled: @Composable (RowScope.() -> Unit) =  {
    Input(TextFieldValue("Input disabled"), onValueChange = {}, label = "Input disabled", placeholder = "Input disabled", enabled = false)
}
