/*
 * Wraps a list of TemplatePersonalParameter entries for kotlinx serialization as one object.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class TemplatePersonalParameters(
  val parameters: List<TemplatePersonalParameter>
)
