/*
 * Serializable pairing of a RepoConnection with a default branch that may be null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RepoConnectionWithBranch(
  val connection: RepoConnection,
  val defaultBranch: String?,
)
