/*
 * Builds small white popups of clickable text rows and hands them to a PopupWindowHost at a given
 * screen point. showProjectPopup reads a snapshot of the project manager's state and keeps only
 * projects that have an installed-tool source whose channel id equals instanceId. Each kept
 * project becomes a row that launches it on the given scope.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.project.ProjectManager
import java.awt.Dimension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Popups beside an IDE: the recent projects of one installed tool's channel, each opened with its
 * preferred launch method, at the point the IDE asks for.
 */
class PopupWindowsImpl(
  private val popupWindowHost: PopupWindowHost,
  private val projectManager: ProjectManager,
  private val scope: CoroutineScope,
) : PopupWindows {

  override fun showProjectPopup(instanceId: String, location: Point?) {
    val model = projectManager.state.value
    // The model's project order is kept, and at most MAX_PROJECTS (10) rows are shown.
    val projects = model.projects.filter { project ->
      model.sources[project.id].orEmpty().any { it is InstalledToolProjectSource && it.channelId.value == instanceId }
    }.take(MAX_PROJECTS)
    // A project with no launch method gets a row that does nothing when clicked; the trailing Unit
    // gives the lambda the type () -> Unit.
    show(location, projects.map { project ->
      project.name to { model.sortedLaunchMethods(project.id).firstOrNull()?.let { method -> scope.launch { projectManager.launch(project, method) } }; Unit }
    })
  }

  override fun showDummyPopup() = show(null, listOf("Popup" to {}))

  private fun show(location: Point?, rows: List<Pair<String, () -> Unit>>) {
    // Height is 16 px of padding plus 28 per row, counting at least one row. Three projects give
    // 16 + 84 = 100, and none gives 44. A null location puts the popup at 0,0.
    popupWindowHost.showPopup(Dimension(280, 16 + ROW_HEIGHT * rows.size.coerceAtLeast(1)), java.awt.Point(location?.x ?: 0, location?.y ?: 0)) {
      Column(Modifier.fillMaxSize().background(Color.White).padding(8.dp)) {
        rows.forEach { (text, onClick) ->
          Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), color = Color.Black)
        }
      }
    }
  }

  private companion object {
    const val MAX_PROJECTS = 10
    const val ROW_HEIGHT = 28
  }
}
