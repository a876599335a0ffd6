package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.views.asMenuItem
import com.jetbrains.toolbox.viewmodel.ActionModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline

// Read-only view header: a title text that can optionally break across lines,
// followed by an optional actions menu aligned to the title's baseline.
@Composable
internal fun ReadOnlyViewHeaderContent(
    text: String,
    breakable: Boolean,
    modifier: Modifier = Modifier,
    additionalActions: List<ActionModel> = emptyList()
) {
    val i18n = LocalI18n.current
    // Kept outside the actions check so the menu's open state survives recomposition; ItemMenu
    // reads and updates it.
    val contextMenuExpanded = remember { mutableStateOf(false) }
    Row {
        // Keyed on both text and breakable, so the transform reruns only when either changes, not
        // on every recomposition.
        val textState = remember(text, breakable) {
            if (breakable) text.breakable() else text
        }
        Text(
            textState,
            modifier.testTag("ViewTitle").alignByBaseline(),
            Color.Unspecified
        )
        // The weighted spacer takes all leftover width, pushing the menu to the row's far end.
        Spacer(Modifier.weight(1f))
        // With no actions, no menu box is drawn at all.
        if (additionalActions.isNotEmpty()) {
            alignedByBaseline {
                Box(
                    modifier = Modifier.size(3.unit)
                ) {
                    ItemMenu(
                        i18n.tr("Environment actions"),
                        additionalActions.map { action ->
                            action.asMenuItem(i18n)
                        },
                        expandedState = contextMenuExpanded
                    )
                }
            }
        }
    }
}
