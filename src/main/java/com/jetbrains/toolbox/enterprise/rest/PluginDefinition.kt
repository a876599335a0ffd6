/*
 * Serializable plugin record holding an id and a name, both required strings.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class PluginDefinition(
    val id: String,
    val name: String,
)
