/*
 * Serializable wrapper that holds a list of Template entries under a single data field.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DevConfigurations(
    val data: List<Template>
)
