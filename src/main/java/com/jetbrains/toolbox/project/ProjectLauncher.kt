package com.jetbrains.toolbox.project

/**
 * An object that can launch a project into an IDE.
 */
interface ProjectLauncher {
  /**
   * Returns true if the project can be launched into. False otherwise.
   */
  fun canLaunch(project: Project): Boolean

  /**
   * Attempts to launch the project into an IDE.
   *
   * @param project the project to be launched.
   * @param method the method the project should be launched with.
   */
  suspend fun launch(project: Project, method: LaunchMethod)
}
