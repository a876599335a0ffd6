@file:JvmName("ProjectKt")

package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId

/**
 * Returns a project id that combines the environment id with the remote project id.
 */
fun fullRemoteProjectId(environmentId: String, remoteProjectId: String): ProjectId = ProjectId("${environmentId}:${remoteProjectId}")
