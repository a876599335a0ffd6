/*
 * Serializable record of an SSH host, its internal and proxy-jump connections, and optional
 * prebuilt strings.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class SshConnectionParams(
  val host: String,
  val internalConnection: Connection,
  val proxyJump: Connection,
  val configFileHostEntryVal: String?,
  val sshConnectionStringVal: String?,
  val sshShortConnectionStringVal: String?,
  val sshForwardPortStringVal: String?
)
