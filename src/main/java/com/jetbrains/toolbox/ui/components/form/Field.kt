package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/**
 * The space around one field of a settings form.
 */
val defaultFieldPaddings = PaddingValues(horizontal = 0.unit, vertical = 0.75.unit)

/**
 * One row of a form: an optional [label] (or [leadingContent]) on the left, the control on the
 * right, and an optional [description] under the control.
 */
@Composable
fun Field(
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = label,
    description: String? = null,
    customPaddings: PaddingValues = defaultFieldPaddings,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(customPaddings),
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalAlignment = Alignment.Top,
    ) {
        if (leadingContent != null) {
            Column(Modifier.widthIn(min = 12.unit, max = 16.unit).padding(top = 0.5.unit)) { leadingContent() }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(0.5.unit)) {
            content()
            if (description != null) SecondaryText(description)
        }
    }
}
