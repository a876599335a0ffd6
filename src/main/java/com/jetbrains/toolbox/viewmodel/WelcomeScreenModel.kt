package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

/**
 * The UI renders from state, and each function handles one welcome-screen action. launchProject
 * takes the project's id. The state is null while the channel's tool is not installed.
 */
interface WelcomeScreenModel {
  val state: StateFlow<WelcomeScreenViewState?>

  fun createProject()
  fun openProject()
  fun cloneFromVcs()
  fun customizeIde()
  fun plugins()
  fun learn()
  fun settings()
  fun whatsNew()
  fun otherVersions()
  fun update()
  fun skipUpdate()
  fun downgrade()
  fun uninstall()
  fun launchProject(id: ProjectId)
}
