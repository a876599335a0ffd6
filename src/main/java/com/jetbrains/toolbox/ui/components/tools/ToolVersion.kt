/*
 * Renders a tool's version text inside a tooltip area, followed by optional trailing content, all
 * laid out in an ItemContentFlow. Opening reuses Default and passes a circular progress indicator
 * as the trailing content, so both share one layout.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea

internal class ToolVersion {
    companion object {

        /**
         * Links inside the version text open through the URI handler read from the current
         * composition.
         */
        @Composable
        private fun DisplayVersion(toolDescription: InstalledToolViewState.ToolDescriptionViewState) {
            val uriHandler = LocalUriHandler.current
            TooltipArea(text = toolDescription.tooltipText) {
                TaggedText(toolDescription.version, onLinkClick = uriHandler::openUri)
            }
        }

        /**
         * When trailingContent is null, only the version is shown.
         */
        @Composable
        fun Default(
            toolDescription: InstalledToolViewState.ToolDescriptionViewState,
            trailingContent: @Composable (() -> Unit)? = null
        ) {
            ItemContentFlow {
                DisplayVersion(toolDescription)
                trailingContent?.invoke()
            }
        }

        /**
         * Shows the same version row as Default, with a spinner appended after it.
         */
        @Composable
        fun Opening(toolDescription: InstalledToolViewState.ToolDescriptionViewState) {
            Default(toolDescription) {
                CircularProgressIndicator()
            }
        }
    }
}
