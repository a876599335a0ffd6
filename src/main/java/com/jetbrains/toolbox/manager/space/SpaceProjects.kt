/*
 * A serializable page of projects; next and totalCount are serialized but not readable outside the
 * class.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceProjects(
  private val next: Int,
  private val totalCount: Int,
  val data: List<SpaceProject>,
)
