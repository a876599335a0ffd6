/*
 * Serializable project record that pairs an id and a name with a ProjectKey.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: String,
    val name: String,
    val key: ProjectKey,
)
