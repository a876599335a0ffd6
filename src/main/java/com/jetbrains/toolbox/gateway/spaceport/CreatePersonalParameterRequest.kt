/*
 * Serializable wrapper that carries one NewPersonalParameterData under the key "parameter".
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
internal data class CreatePersonalParameterRequest(
  val parameter: NewPersonalParameterData,
)
