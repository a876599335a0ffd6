/*
 * Converts a dev environment ID to a remote project environment ID using its string form.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.project.RemoteProject

fun DevEnvironmentId.toProjectEnvironmentId(): RemoteProject.EnvironmentId {
  return RemoteProject.EnvironmentId(toString())
}
