/*
 * Serializable value class pairing an external repository id with a path string.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class ProjectRoot(
    val externalRepoId: String,
    val path: String
)
