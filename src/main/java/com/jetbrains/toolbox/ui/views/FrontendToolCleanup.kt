/*
 * Shows the installed client tools from the view model's state. When the list is empty, only a
 * no-content message appears. Otherwise a "Delete all" button sits above a scrollable list of
 * rows. Each row shows the tool's name, a size and last-used line, and a Delete link. Both delete
 * paths call the view model with the MOUSE UI generator value, and the page redraws from the state
 * the view model emits next.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * The installed client tools with the disk each takes and when it was last used; each can be
 * deleted, or all of them at once.
 */
@Composable
fun FrontendToolCleanup(viewModel: FrontendToolCleanupViewModel) {
    val i18n = LocalI18n.current
    // Delegated state, so each emission recomposes the whole page.
    val state by viewModel.state.collectAsState()
    View(viewTitle = ViewTitle(trl("Client Tools"))) {
        // return@View ends only the View content lambda, so the title is still shown above the
        // message.
        if (state.tools.isEmpty()) {
            NoContent(i18n.tr("No client tools are installed"))
            return@View
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Marked as a danger button and aligned to the row's end.
            Button(i18n.tr("Delete all"), danger = true) { viewModel.deleteAllFrontendTools(FusEnums.UIGenerator.MOUSE) }
        }
        VerticalScrollableLayout(Modifier.fillMaxWidth()) {
            // Rows follow the order of state.tools and have no keys, so each row's composition is
            // tied to its position.
            for (tool in state.tools) {
                Row(Modifier.fillMaxWidth().padding(vertical = 0.5.unit), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text column the remaining width, which keeps the Delete
                    // link at the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(tool.nameWithVersion)
                        // listOfNotNull drops the last-used part when lastUsedAt is null, leaving
                        // the size alone with no separator. The date keeps only the text before
                        // the first 'T' of its string form, or the whole string when it has no
                        // 'T'.
                        SecondaryText(
                            listOfNotNull(
                                tool.totalSize.toString(),
                                tool.lastUsedAt?.let { i18n.tr("last used {{date}}", "date" to it.toString().substringBefore('T')) },
                            ).joinToString(" · ")
                        )
                    }
                    // Removes only this tool.
                    Link(i18n.tr("Delete"), onClick = { viewModel.deleteFrontendTool(tool, FusEnums.UIGenerator.MOUSE) })
                }
            }
        }
    }
}
