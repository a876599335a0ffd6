/*
 * Serializable organization record with a name and a nullable logo id.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class SpaceOrganizationDetails(
  val name: String,
  val logoId: String?
)
