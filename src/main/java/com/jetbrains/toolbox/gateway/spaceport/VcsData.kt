/*
 * Serializable list of Repository entries, visible only within this module.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
internal data class VcsData(
  val repositories: List<Repository>
)
