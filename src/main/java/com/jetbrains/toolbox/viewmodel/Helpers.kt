/*
 * Extension helpers that turn tool feed data into view state. One converts a product link into a
 * localized ToolLinkViewState. The other yields a tool's display name as a StateFlow, live during
 * an update and fixed otherwise.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.ToolLinkViewState
import kotlinx.coroutines.flow.StateFlow

/**
 * Both the name and the link text go through i18n.tr, while type is copied unchanged.
 */
fun ProductOverviewAdditionalLink.toToolLink(toolId: ApplicationType, i18n: I18n) = ToolLinkViewState(
    toolId = toolId,
    type = type,
    text = i18n.tr(name),
    url = i18n.tr(link),
)

/**
 * Returns a StateFlow in both branches, so callers bind to it the same way whether or not the tool
 * is updating.
 */
fun ToolDescription.Companion.State.displayNameStateFlow(i18n: I18n): StateFlow<String> {
    // While updating, follow the configurator's live title; otherwise the static title
    val configurator = (this as? ToolDescription.Companion.State.Updating)?.configurator
    return if (configurator != null) {
        configurator.mapState { it.localize(i18n) }
    } else {
        // The title is localized once, when this function is called.
        SingleStateFlow(title.localize(i18n))
    }
}
