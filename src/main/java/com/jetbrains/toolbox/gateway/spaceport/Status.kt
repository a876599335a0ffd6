/*
 * Serializable pair of commit and branch; either may be null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Status(
  val commit: String?,
  val branch: String?
)
