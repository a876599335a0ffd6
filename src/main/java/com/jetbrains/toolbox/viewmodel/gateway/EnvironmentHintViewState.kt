/*
 * Holds one environment hint for display, with its project stubs and the accept and reject
 * callbacks the UI invokes.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData

data class EnvironmentHintViewState(
  val id: String,
  val name: String,
  val description: String,
  val icon: ImageData?,
  val projectStubs: List<ProjectStubViewState>,
  val onAccept: () -> Unit,
  val onReject: () -> Unit
) {
  /**
   * One listed project; appName and appIcon may be null.
   */
  data class ProjectStubViewState(
    val name: String,
    val description: String,
    val iconData: ProjectIconData,
    val appName: String?,
    val appIcon: ImageData?
  )
}
