/*
 * Shows the leftover folders of old IDE versions from a view model's state flow. When the tool
 * list is empty, a "no content" message replaces the whole view. Otherwise a header row holds an
 * optional file-manager hint and a Delete all button. A scrolling list follows, with one block per
 * tool: its name, size and date, a Delete link, and one link per folder path. Every action goes to
 * the view model, and deletions are tagged as mouse-driven.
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
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import okio.Path.Companion.toPath
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * The folders that removed or old IDE versions left behind (settings, caches, logs), per version:
 * their size, when last changed, each folder opening in the file manager, and deletion per
 * version or of all of them.
 */
@Composable
fun LeftoverIDEDirectories(viewModel: LeftoverIDEDirectoriesViewModel) {
    val i18n = LocalI18n.current
    // Collected with `by`, so each new state from the view model redraws the list.
    val state by viewModel.state.collectAsState()
    View(viewTitle = ViewTitle(trl("Leftover IDE Folders"))) {
        // `return@View` leaves only the View's content lambda, so the title still shows while the
        // header and list are skipped.
        if (state.tools.isEmpty()) {
            NoContent(i18n.tr("No leftover folders"))
            return@View
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // With no file-manager name, the hint is an empty string. The header row still spaces
            // its children apart, so Delete all stays at the right edge.
            SecondaryText(state.fileManagerName?.let { i18n.tr("A folder opens in {{fileManager}} on a click", "fileManager" to it) }.orEmpty())
            Button(i18n.tr("Delete all"), danger = true) { viewModel.cleanAllLeftoverDirectories(FusEnums.UIGenerator.MOUSE) }
        }
        VerticalScrollableLayout(Modifier.fillMaxWidth()) {
            for (tool in state.tools) {
                Column(Modifier.fillMaxWidth().padding(vertical = 0.5.unit)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weight 1 gives the text column all remaining width, which pushes the
                        // Delete link to the right end of the row.
                        Column(Modifier.weight(1f)) {
                            Text(tool.tool.fullName)
                            // `substringBefore('T')` keeps the text before the first `T`, so an
                            // ISO date-time string shows only its date part. A string without a
                            // `T` is kept whole.
                            SecondaryText(
                                i18n.tr("{{size}}, last modified {{date}}", "size" to tool.totalSize.toString(),
                                    "date" to tool.lastModifiedAt.toString().substringBefore('T'))
                            )
                        }
                        Link(i18n.tr("Delete"), onClick = { viewModel.cleanLeftoverDirectories(tool.tool, FusEnums.UIGenerator.MOUSE) })
                    }
                    // Each path link is indented one unit under its tool. The string is turned
                    // into an okio path only when the link is clicked.
                    for (path in tool.paths) {
                        Link(
                            path,
                            modifier = Modifier.padding(start = 1.unit),
                            onClick = { viewModel.openInFileManager(path.toPath()) },
                        )
                    }
                }
            }
        }
    }
}
