/*
 * Serializable dev container image record carrying just one className string.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DevContainerImage(
    val className: String
)
