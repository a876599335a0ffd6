package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

class ToolTitleContent(
    private val toolState: InstalledToolViewState,
    private val i18n: I18n,
) {

    @Composable
    operator fun invoke(titleModifier: Modifier) {
        // A null vendor leaves secondaryText null, so no "by" line appears. Start space is
        // reserved only when isToolTitleIconVisible reports that the help icon is shown.
        ItemTitle(
            text = toolState.name,
            titleModifier = titleModifier,
            secondaryText = toolState.vendor?.let { vendor ->
                i18n.tr("by {{vendor}}", "vendor" to vendor)
            },
            emptySpaceAtStart = isToolTitleIconVisible(toolState),
            titleIcon = getTitleIconContent(content = { iconDescription ->
                ToolTitleContextHelpContent(toolState, i18n)(iconDescription)
            }),
        )
    }
}
