/*
 * Serializable pairing of an externalRepoTid string with a branch that may be null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RepoWithBranch(
  val externalRepoTid: String,
  val branch: String?,
)
