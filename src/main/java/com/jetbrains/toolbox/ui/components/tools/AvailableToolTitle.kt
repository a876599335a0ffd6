/*
 * Builds the title row for a tool that can be installed. It shows the name, an optional translated
 * "by vendor" subscript and an optional help icon.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

private class AvailableToolTitle(
    val availableTool: AvailableToolViewState,
    val i18n: I18n,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(titleModifier: Modifier) {
        val itemTitle = availableTool.name
        // When a tool has no vendor, the value is null and the title is shown with no subscript.
        val itemVendor = availableTool.vendor?.let {
            i18n.tr("by {{vendor}}", "vendor" to it)
        }

        // The icon is shown only when isToolTitleIconVisible allows it. Its popup uses the tooltip
        // text from getTitleIconContent as the title. The body is the tool's tooltip text followed
        // by link markup that points at the tool's help URL, with a translated "Learn more" label.
        ItemTitle(
            title = itemTitle,
            modifier = titleModifier,
            subscript = itemVendor,
            isTitleIconVisible = isToolTitleIconVisible(tool = availableTool),
            titleIconContent = getTitleIconContent { tooltipText ->
                ToolTitleContextHelp(
                    popupText = toolTitleIconTooltipText(
                        tool = availableTool,
                        i18n = i18n,
                    ) + " [url]${helpUrl(tool = availableTool)}|${i18n.tr("Learn more")}[/url]",
                    popupTitle = tooltipText,
                )
            },
        )
    }
}
