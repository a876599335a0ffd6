/*
 * Builds the context-help popup for a tool's title by joining the tool's icon tooltip text with a
 * localized "Learn more" link to its help URL, then passes that text to ToolTitleContextHelp.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

class ToolTitleContextHelpContent(
    private val toolState: InstalledToolViewState,
    private val i18n: I18n,
) {

    @Composable
    operator fun invoke(iconDescription: String) {
        // Tooltip text followed by a "Learn more" link in [url]target|label[/url] markup
        ToolTitleContextHelp(toolTitleIconTooltipText(toolState, i18n) + " [url]" + helpUrl(toolState) + "|" + i18n.tr("Learn more") + "[/url]", iconDescription)
    }
}
