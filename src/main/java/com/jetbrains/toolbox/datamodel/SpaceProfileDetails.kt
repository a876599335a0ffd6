/*
 * Serializable profile pairing a username with a nested ProfileName.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class SpaceProfileDetails(
  val username: String,
  val name: ProfileName
)
