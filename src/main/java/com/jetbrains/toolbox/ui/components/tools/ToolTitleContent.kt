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
        // A null vendor leaves the subscript null, so no "by" line appears. The help icon comes
        // first only when isToolTitleIconVisible reports that it is shown.
        ItemTitle(
            title = toolState.name,
            modifier = titleModifier,
            subscript = toolState.vendor?.let { vendor ->
                i18n.tr("by {{vendor}}", "vendor" to vendor)
            },
            isTitleIconVisible = isToolTitleIconVisible(toolState),
            titleIconContent = getTitleIconContent(content = { iconDescription ->
                ToolTitleContextHelpContent(toolState, i18n)(iconDescription)
            }),
        )
    }
}
