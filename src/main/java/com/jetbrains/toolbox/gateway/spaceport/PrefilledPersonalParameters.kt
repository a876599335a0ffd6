/*
 * Serializable holder that encodes or decodes a list of PersonalParameter values as one object.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class PrefilledPersonalParameters(
    val parameters: List<PersonalParameter>,
)
