/*
 * Renders a tool's overview in an island layout: a scrollable column holding the HTML description,
 * a separator and the tool's links, above a footer whose visibility and content the caller
 * supplies through footerVisible and the footer lambda.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.nonBreakable
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.layout.IslandViewBodyLayout
import com.jetbrains.toolbox.ui.components.layout.IslandViewFooter
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState

import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun ToolOverview(toolOverview: ToolOverviewViewState,
                 footerVisible: Boolean,
                 footer: @Composable () -> Unit) {
    IslandViewBodyLayout(
        content = {
            ScrollableColumn(contentPadding = PaddingValues(2.5.unit)) {
                // The description goes through nonBreakable with "C++" before being rendered as
                // simple HTML.
                SimpleHtmlView(toolOverview.htmlDescription.nonBreakable("C++"))
                ViewSeparator()
                ToolLinks(toolOverview.links)
            }
        },
        footer = {
            IslandViewFooter(visible = footerVisible, content = footer)
        }
    )
}
