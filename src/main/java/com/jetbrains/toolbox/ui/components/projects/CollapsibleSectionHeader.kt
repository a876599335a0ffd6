/*
 * Two stateless pieces of the projects list: a full-width header row whose arrow shows the
 * expanded flag the caller passes in, and the empty-list body, whose link logs a statistics event
 * and then hands over to the caller's switch callback. The caller decides whether the section is
 * open and what switching to the tools list does.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

/**
 * The header of a collapsible section of the projects list; a click opens or closes it.
 */
@Composable
internal fun CollapsibleSectionHeader(text: String, expanded: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The click handler covers the whole full-width row, so the arrow and the label both call
    // onClick.
    Row(
        modifier.fillMaxWidth().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(0.5.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Down arrow when expanded, right arrow when collapsed; the header never changes the flag
        // itself, so the caller must flip it in onClick for the glyph to change.
        Text(if (expanded) "▾" else "▸")
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * What the empty projects list suggests: open a project from an installed IDE.
 */
@Composable
internal fun NoProjectsBody(i18n: I18n, statisticsManager: StatisticsManager, onSwitchToToolsListRequest: () -> Unit) {
    Text(i18n.tr("Projects you open in your IDEs show up here."))
    // Records a projects UI open action attributed to the mouse before calling the switch
    // callback, so the event is logged on every click.
    Link(i18n.tr("Go to tools"), onClick = {
        statisticsManager.logger.log(com.jetbrains.toolbox.fus.Fus.Counters.UI.projects, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
        onSwitchToToolsListRequest()
    })
}
