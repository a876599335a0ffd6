/*
 * A serializable repository entry; the private id is still serialized, and only name is exposed.
 */
package com.jetbrains.toolbox.manager.space

import kotlinx.serialization.Serializable

@Serializable
data class SpaceRepo(
  private val id: String,
  val name: String,
)
