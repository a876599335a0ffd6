/*
 * Maps a JSON port binding, read from the HostIp and HostPort keys, onto the Binding interface.
 */
package com.jetbrains.toolbox.docker.cli.output

import com.jetbrains.toolbox.docker.Binding
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CliBinding(@SerialName("HostIp") val ip: String, @SerialName("HostPort") override val port: Int) :
  Binding
