/*
 * Serializable value holding two strings; serialized field names follow the property names.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class UserParameter(
  val id: String,
  val key: String
)
