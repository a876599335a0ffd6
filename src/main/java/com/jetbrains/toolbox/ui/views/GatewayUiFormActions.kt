/*
 * Renders a row of form action buttons followed by an optional Cancel link, and forwards each
 * button click to the caller with the clicked model. Delimiter entries are dropped first, and the
 * first remaining action is styled as primary.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ActionModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
internal fun GatewayUiFormActions(
    actions: List<ActionModel>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onActionClick: (ActionModel) -> Unit,
    showInactiveCancel: Boolean = false,
    onCancel: (() -> Unit)? = null
) {
    val normalizedActionModels = actions.filterNot { it.delimiter }
    // An empty list or one holding only delimiters renders nothing at all, not even the Cancel
    // link.
    if (normalizedActionModels.isEmpty()) return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 1.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The caller's modifier applies to the button group only, while the outer row always fills
        // the width.
        HorizontalZebra(1.unit, modifier = modifier) {
            // A button is enabled only when both its own flag and the shared enabled flag are
            // true.
            normalizedActionModels.forEachIndexed { index, actionModel ->
                Button(
                    actionModel.text,
                    primary = index == 0,
                    enabled = actionModel.enabled && enabled,
                    onClick = { onActionClick(actionModel) }
                )
            }
        }

        // With showInactiveCancel true and onCancel null, Cancel still appears but is disabled.
        if (onCancel != null || showInactiveCancel) {
            Spacer(Modifier.width(1.unit))
            Link(
                text = LocalI18n.current.tr("Cancel"),
                enabled = onCancel != null,
                onClick = onCancel
            )
        }
    }
}
