package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remote-development facts of a build: whether it can serve as a remote host, and its embedded client.
 */
@Serializable
data class RemoteDevelopment(
  @SerialName("can_act_as_remote_host") val canActAsRemoteHost: Boolean = false,
  @SerialName("embedded_client") val embeddedClient: EmbeddedClient? = null,
)
