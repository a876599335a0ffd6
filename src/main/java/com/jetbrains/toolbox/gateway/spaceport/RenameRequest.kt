/*
 * Serializable request body whose single field is the name string to send.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RenameRequest(
    val name: String,
)
