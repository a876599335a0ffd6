/*
 * Wires a ViewTitle's text options and change callback into the editable header; a missing
 * callback becomes a no-op lambda.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable

@Composable
internal fun HeaderTitleContent(viewTitle: ViewTitle, headerText: String) {
    EditableViewHeaderContent(
        text = headerText,
        breakable = viewTitle.breakable,
        additionalActions = viewTitle.additionalActions,
        onChange = viewTitle.onTitleChange ?: {}
    )
}
