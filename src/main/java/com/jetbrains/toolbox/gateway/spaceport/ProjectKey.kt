/*
 * Serializable wrapper for one key string; Project holds it as its key field.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class ProjectKey(
    val key: String,
)
