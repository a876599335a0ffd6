/*
 * A kotlinx.serialization model of a project with its id, name and repositories.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceProject(
  val id: String,
  val name: String,
  val repos: List<SpaceRepo>,
)
