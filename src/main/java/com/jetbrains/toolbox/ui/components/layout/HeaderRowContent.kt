/*
 * Fills the header row with an optional icon, then either an editable title or a read-only one,
 * each aligned on the row's text baseline.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
internal fun RowScope.HeaderRowContent(
    viewTitle: ViewTitle,
    gateway: Boolean,
    headerText: String
) {
    viewTitle.icon?.let { icon ->
        alignedByBaseline {
            HeaderIconSlot(icon)
        }
    }

    // Editable only when gateway is true and onTitleChange is set; if either is missing, the
    // read-only header is used.
    if (gateway && viewTitle.onTitleChange != null) {
        alignedByBaseline {
            HeaderTitleContent(viewTitle, headerText)
        }
    } else {
        ReadOnlyViewHeaderContent(
            text = headerText,
            breakable = viewTitle.breakable,
            modifier = Modifier.alignByBaseline(),
            additionalActions = viewTitle.additionalActions
        )
    }
}
