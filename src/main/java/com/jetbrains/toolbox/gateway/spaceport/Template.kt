/*
 * Models a template as an immutable value holding IDE, instance type, project and repository
 * settings, encoded and decoded through kotlinx.serialization.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * Nullable properties have no defaults, so by default their keys must still be present in decoded
 * input, even when the value is null.
 */
@Serializable
data class Template(
    val id: String,
    val archived: Boolean,
    val ide: DevConfigurationIde,
    val instanceTypeName: String,
    val name: String,
    val project: Project,
    val projectRoots: List<ProjectRoot>?,
    val sshEnabled: Boolean?,
    val repoConnections: List<RepoConnectionWithBranch>?,
    val hotPool: HotPool?,
    val personalUserParameters: PrefilledPersonalParameters?,
)
