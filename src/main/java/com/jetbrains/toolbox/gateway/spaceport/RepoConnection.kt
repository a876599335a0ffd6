/*
 * Serializable repository connection holding an id, a name and a nullable access URL.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RepoConnection(
  val id: String,
  val name: String,
  val accessUrl: String?,
)
