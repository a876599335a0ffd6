/*
 * Serializable value holding a profile's first and last name.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProfileName(
  val firstName: String,
  val lastName: String
)
