@file:JvmName("ProjectKt")

package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.serialization.Serializable

/**
 * An object that can be launched into an IDE.
 */
@Serializable
sealed interface Project {
  /**
   * An ID that uniquely identifies the project.
   */
  val id: ProjectId

  /**
   * Name that is presented to the user.
   */
  val name: String

  /**
   * Icon set that is associated with the project.
   */
  val iconSet: IconSet

  /**
   * Has no members here; functions can be declared as extensions on Project.Factory.
   */
  object Factory
}

/**
 * Returns a project id that combines the environment id with the remote project id.
 */
fun fullRemoteProjectId(environmentId: String, remoteProjectId: String): ProjectId = ProjectId("${environmentId}:${remoteProjectId}")
