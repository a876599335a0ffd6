/*
 * Serializable plugin settings that hold the list of remote SSH endpoints.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.serialization.Serializable

@Serializable
data class SshPluginSettingsStore(
  val remotes: List<Endpoint> = mutableListOf()
)
