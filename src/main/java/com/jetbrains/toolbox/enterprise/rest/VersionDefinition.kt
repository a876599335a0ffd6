/*
 * Serializable pair of a private id and a publicly readable name.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class VersionDefinition(
  private val id: String,
  val name: String
)
